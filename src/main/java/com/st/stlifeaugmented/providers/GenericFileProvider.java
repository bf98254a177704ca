package com.st.stlifeaugmented.providers;

import b.g.e.b_2;

/**
 * Adds no members; all behaviour is inherited unchanged.
 */
public class GenericFileProvider extends b_2 {
}
