// Joins the page to the app's ArtinAndroid object where the page can't reach native code itself:
// blob: and data: download links are read here and saved through saveBase64File, and
// navigator.share goes to shareText. MainActivity injects it on every page event; the guard
// below makes it run once a page.
(function () {
  if (window.__artinBridge || !window.ArtinAndroid) return;
  window.__artinBridge = true;

  function save(a) {
    if (!/^(blob|data):/.test(a.href)) return false;
    fetch(a.href).then(function (r) { return r.blob(); }).then(function (blob) {
      var reader = new FileReader();
      reader.onload = function () {
        var url = reader.result;
        ArtinAndroid.saveBase64File(url.substring(url.indexOf(',') + 1),
          a.download || 'download',
          blob.type || 'application/octet-stream');
      };
      reader.readAsDataURL(blob);
    }).catch(function () { ArtinAndroid.showToast('ذخیره فایل انجام نشد'); });
    return true;
  }

  document.addEventListener('click', function (e) {
    var a = e.target.closest && e.target.closest('a[href]');
    if (a && save(a)) e.preventDefault();
  }, true);
  // Links the page clicks from script without adding them to the document.
  var click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (!save(this)) click.call(this);
  };

  navigator.share = function (data) {
    data = data || {};
    ArtinAndroid.shareText([data.text, data.url].filter(Boolean).join('\n'), data.title || '');
    return Promise.resolve();
  };
})();
