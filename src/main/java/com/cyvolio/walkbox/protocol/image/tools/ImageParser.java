/*
 * Adds nothing to DataLoaderParser; subclasses still implement parse.
 */
package com.cyvolio.walkbox.protocol.image.tools;

public abstract class ImageParser extends DataLoader.DataLoaderParser {
}
