// Placeholder of the charts-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('charts-v1');
