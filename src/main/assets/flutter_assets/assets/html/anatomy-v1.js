// Placeholder of the anatomy-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('anatomy-v1');
