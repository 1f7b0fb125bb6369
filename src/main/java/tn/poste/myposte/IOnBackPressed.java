/*
 * Single-method contract for an object that reacts to a back press and returns a boolean result.
 */
package tn.poste.myposte;

public interface IOnBackPressed {
    boolean onBackPressed();
}
