// Placeholder of the comparison-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('comparison-v1');
