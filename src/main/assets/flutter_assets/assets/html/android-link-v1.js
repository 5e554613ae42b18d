// Page: a followed web link is handed to the app instead of leaving the page.
document.addEventListener('click',e=>{const a=e.target.closest?.('a[href]');if(!a||!/^https?:/i.test(a.href))return;e.preventDefault();window.webkit.messageHandlers.pageExternalLink.postMessage({url:a.href});},true);
