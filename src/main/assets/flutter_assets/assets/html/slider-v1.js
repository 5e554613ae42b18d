// Placeholder of the slider-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('slider-v1');
