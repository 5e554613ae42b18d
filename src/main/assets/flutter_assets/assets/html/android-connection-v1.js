// Page: the handlers that only the outer page can reach are relayed to it.
for(const handler of ['pageInteraction','pageCapacity','pageRecovery','pageSchedule'])window.webkit.messageHandlers[handler]={postMessage:value=>parent.postMessage({type:'whiteboard:android-handler',handler,value},'*')};
