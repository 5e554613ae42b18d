// Page: elements with data-weather-attribution show where the weather comes from.
for(const node of document.querySelectorAll('[data-weather-attribution]'))node.textContent=node.dataset.weatherAttribution||'Weather data';
