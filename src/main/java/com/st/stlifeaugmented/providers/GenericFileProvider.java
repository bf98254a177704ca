/*
 * Subclasses FileProvider without changes, giving the app its own provider class.
 */
package com.st.stlifeaugmented.providers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
