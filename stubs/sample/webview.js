// Stand-in for the web-view script the SDK serves in place of an HTML ad tag's own script
// (FiveAdConfig.webViewScriptUrl points here in runs and tests). It only marks itself loaded.
window.five__webview_script_loaded = true;
