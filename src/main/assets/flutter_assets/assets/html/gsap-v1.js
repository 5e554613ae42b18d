// Placeholder of the gsap-v1 page library: it only records that the page loaded it.
(globalThis.whiteboardLibraries??=new Set()).add('gsap-v1');
