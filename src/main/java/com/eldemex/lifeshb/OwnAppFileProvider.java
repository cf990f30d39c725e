/*
 * Declares an empty subclass of FileProvider that inherits all its behavior unchanged.
 */
package com.eldemex.lifeshb;

import androidx.core.content.FileProvider;

public class OwnAppFileProvider extends FileProvider {
}
