// Own world: the user's input into named fields of the page's state.
addEventListener('input',e=>{if(e.isTrusted&&e.target?.name)window.webkit.messageHandlers.pageStateInput.postMessage({type:'whiteboard:state-input',name:String(e.target.name),value:String(e.target.value??'')});},{capture:true,passive:true});
