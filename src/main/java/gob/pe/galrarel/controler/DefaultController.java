/*
 * An empty class: it declares no fields or methods.
 */
package gob.pe.galrarel.controler;

public class DefaultController {
}
