/*
 * Declares a single method that returns a list of unspecified element type.
 */
package com.belrorix.mp3videoconverter.inteface;

import java.util.List;

public interface AbstructProvider {
    List<?> getList();
}
