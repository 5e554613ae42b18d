// Placeholder of the ui-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('ui-v1');
