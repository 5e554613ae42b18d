// Placeholder of the spatial-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('spatial-v1');
