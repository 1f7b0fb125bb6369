/*
 * Empty FileProvider subclass; every behaviour, such as serving content URIs for files, comes from
 * the androidx base class.
 */
package tn.poste.myposte;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
