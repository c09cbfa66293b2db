#!/usr/bin/env bash
# Starts the stand-in server (Server.java) in the background on 127.0.0.1:${STUB_PORT:-443}, first making its
# key store and trust store (keys/, password stubpass) when missing; writes its pid to keys/server.pid.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)" port="${STUB_PORT:-443}" pw=stubpass
keys="$dir/keys"
mkdir -p "$keys"
if [ -f "$keys/server.pid" ] && kill -0 "$(cat "$keys/server.pid")" 2>/dev/null; then
    echo "stand-in server already running (pid $(cat "$keys/server.pid"))"; exit 0
fi
if [ ! -f "$keys/truststore.jks" ]; then
    rm -f "$keys/server.p12" "$keys/server.crt"
    san="$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$dir/hosts")ip:127.0.0.1"
    keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=stand-in -ext "SAN=$san" \
        -storetype PKCS12 -keystore "$keys/server.p12" -storepass $pw -keypass $pw
    keytool -exportcert -rfc -alias stub -keystore "$keys/server.p12" -storepass $pw -file "$keys/server.crt"
    keytool -importcert -noprompt -alias stub -file "$keys/server.crt" -keystore "$keys/truststore.jks" -storetype JKS -storepass $pw
fi
java "$dir/Server.java" --port "$port" --keystore "$keys/server.p12" --data "$dir/data/search.txt" </dev/null >"$keys/server.log" 2>&1 &
pid=$!
echo $pid >"$keys/server.pid"
for _ in $(seq 120); do
    if curl -sf -o /dev/null --cacert "$keys/server.crt" --resolve "webapp.example:$port:127.0.0.1" "https://webapp.example:$port/__stub/config"; then
        echo "stand-in server answers on 127.0.0.1:$port (pid $pid)"; exit 0
    fi
    kill -0 $pid 2>/dev/null || break
    sleep 0.25
done
echo "stand-in server did not answer on 127.0.0.1:$port; its log:" >&2
cat "$keys/server.log" >&2
kill $pid 2>/dev/null || true
rm -f "$keys/server.pid"
exit 1
