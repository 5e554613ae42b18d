// Placeholder of the state-v2 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('state-v2');
