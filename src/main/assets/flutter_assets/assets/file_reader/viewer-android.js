// Plain reader runtime for pdf: shows the file's name and its page count.
(function () {
  var post = function (state) { window.webkit.messageHandlers.FileReader.postMessage({ state: state }); };
  var step = function (state) { return function () { throw state; }; };
  var copy = document.getElementById('copy');
  window.fileReaderSetLocale = function (v) { copy.textContent = v.copyLabel; copy.hidden = false; };
  copy.onclick = function () { navigator.clipboard.writeText(document.getElementById('name').textContent); };
  var style = document.createElement('link');
  style.rel = 'stylesheet';
  style.href = 'pdf.css';
  document.head.appendChild(style);
  post('loading');
  fetch('/meta.json').then(function (r) { return r.json(); }).catch(step('error:metadata')).then(function (meta) {
    document.getElementById('name').textContent = meta.filename;
    window.fileReaderSetLocale(meta);
    return fetch('/source').then(function (r) { return r.text(); }).catch(step('error:source'));
  }).then(function (text) {
    if (text.indexOf('%PDF-') !== 0) throw 'error:package';
    var pages = (text.match(/\/Type\s*\/Page(?![a-z])/g) || []).length;
    document.getElementById('info').textContent = pages + ' pages';
    post('ready');
  }).catch(function (e) { post(typeof e === 'string' ? e : 'error:render'); });
})();
