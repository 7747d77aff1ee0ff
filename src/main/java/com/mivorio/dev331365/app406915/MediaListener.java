/*
 * Declares no methods; implementers have nothing to provide.
 */
package com.mivorio.dev331365.app406915;

public interface MediaListener {
}
