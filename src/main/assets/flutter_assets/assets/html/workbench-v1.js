// Placeholder of the workbench-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('workbench-v1');
