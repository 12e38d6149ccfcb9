/*
 * Declares an empty public class with no fields or methods.
 */
package jp.gartador.copro.config;

public class ViewportController {
}
