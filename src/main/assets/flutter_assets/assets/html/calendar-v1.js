// Placeholder of the calendar-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('calendar-v1');
