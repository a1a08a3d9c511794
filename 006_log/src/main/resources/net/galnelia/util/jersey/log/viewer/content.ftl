<!DOCTYPE html>
<#-- HtmlUpdateService's model: IPADDRESS, REQUEST, RESOURCE, RESPONSE (highlighted HTML), LOG (escaped text), DURATION (ms, only when known) -->
<html>
<head>
<meta charset="UTF-8">
<style>
body { background: #272822; color: #f8f8f2; margin: 0; padding: 8px; font-family: monospace; font-size: 12px; }
h2 { margin: 12px 0 4px 0; font-size: 12px; color: #75715e; }
h2 .info { float: right; color: #a6e22e; }
pre { margin: 0; padding: 4px 8px; white-space: pre-wrap; word-wrap: break-word; border-left: 2px solid #49483e; }
.hljs-tag, .hljs-keyword, .hljs-selector-tag, .hljs-literal, .hljs-strong, .hljs-name { color: #f92672; }
.hljs-code { color: #66d9ef; }
.hljs-attribute, .hljs-symbol, .hljs-regexp, .hljs-link { color: #bf79db; }
.hljs-string, .hljs-bullet, .hljs-subst, .hljs-title, .hljs-section, .hljs-emphasis, .hljs-type, .hljs-built_in, .hljs-builtin-name, .hljs-selector-attr, .hljs-selector-pseudo, .hljs-addition, .hljs-variable, .hljs-template-tag, .hljs-template-variable { color: #a6e22e; }
.hljs-comment, .hljs-quote, .hljs-deletion, .hljs-meta { color: #75715e; }
.hljs-number, .hljs-attr { color: #ae81ff; }
.hljs-doctag, .hljs-selector-id, .hljs-selector-class { color: #e6db74; }
</style>
</head>
<body>
<h2>REQUEST<span class="info">${(IPADDRESS!"")?html}</span></h2>
<pre id="request">${REQUEST!""}</pre>
<h2>RESOURCE</h2>
<pre id="resource">${RESOURCE!""}</pre>
<h2>LOG</h2>
<pre id="log">${LOG!""}</pre>
<h2>RESPONSE<#if DURATION??><span class="info">${DURATION?c} ms</span></#if></h2>
<pre id="response">${RESPONSE!""}</pre>
</body>
</html>
