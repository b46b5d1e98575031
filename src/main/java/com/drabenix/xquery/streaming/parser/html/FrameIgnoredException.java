package com.drabenix.xquery.streaming.parser.html;

/**
 * Exception thrown when a frame document has no name or names the
 * document that is already being loaded
 */

class FrameIgnoredException extends RuntimeException {
    // purposefully left empty
}
