// Counts the slides of a pptx (a zip): the local file entries named ppt/slides/slideN.xml.
onmessage = function (e) {
  var bytes = new Uint8Array(e.data), view = new DataView(e.data), slides = 0, at = 0;
  if (bytes.length < 30 || view.getUint32(0, true) !== 0x04034b50) return postMessage({ error: 'error:package' });
  while (at + 30 <= bytes.length && view.getUint32(at, true) === 0x04034b50) {
    var nameLength = view.getUint16(at + 26, true), extraLength = view.getUint16(at + 28, true);
    var name = new TextDecoder().decode(bytes.subarray(at + 30, at + 30 + nameLength));
    if (/^ppt\/slides\/slide\d+\.xml$/.test(name)) slides++;
    if (view.getUint16(at + 6, true) & 8) break; // sizes follow the data: stop at what is known
    at += 30 + nameLength + extraLength + view.getUint32(at + 18, true);
  }
  postMessage(slides ? { slides: slides } : { error: 'error:package' });
};
