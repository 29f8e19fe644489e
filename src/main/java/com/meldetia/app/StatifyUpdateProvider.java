/*
 * Subclasses FileProvider without adding or overriding anything.
 */
package com.meldetia.app;

import androidx.core.content.FileProvider;

public class StatifyUpdateProvider extends FileProvider {}
