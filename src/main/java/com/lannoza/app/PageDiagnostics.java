/*
 * Holds a self-invoking JavaScript snippet that reports the page's state as newline-separated
 * lines. It covers the ready state, viewport size, and the computed display, visibility and
 * opacity of the root, body, the element with id 'page' and the age-gate element. It also gives
 * body child and text counts, document height, the age-gate class flag, and iframe and video
 * counts.
 */
package com.lannoza.app;

final class PageDiagnostics {
    /**
     * An exception inside the script is caught in the page and becomes one fixed message, so
     * evaluating it yields a string; an absent element reports 'missing' instead of throwing.
     */
    static final String SCRIPT =
        "(function(){try{var b=document.body,h=document.documentElement,g=document.getElementById('slzy-age-gate');"
        + "function state(e){if(!e)return 'missing';var s=getComputedStyle(e);return s.display+'/'+s.visibility+"
        + "'/opacity='+s.opacity;}var p=document.getElementById('page');"
        + "return 'DOM: '+document.readyState+'\\nViewport: '+innerWidth+' x '+innerHeight+'\\nHTML: '+state(h)"
        + "+'\\nBody: '+state(b)+'\\nPage: '+state(p)+'\\nBody children: '+(b?b.children.length:0)"
        + "+'\\nText characters: '+(b?(b.innerText||'').length:0)+'\\nDocument height: '+(h?h.scrollHeight:0)"
        + "+'\\nAge gate required: '+(h?h.classList.contains('slzy-age-gate-required'):false)+'\\nAge gate: '"
        + "+state(g)+'\\nFrames / videos: '+document.querySelectorAll('iframe').length+' / '"
        + "+document.querySelectorAll('video').length;}catch(e){return 'Document inspection failed';}})();";

    private PageDiagnostics() {
    }
}
