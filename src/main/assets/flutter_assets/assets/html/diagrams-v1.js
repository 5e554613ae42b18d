// Placeholder of the diagrams-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('diagrams-v1');
