/*
 * Contract for reordering a list in place, guided by a separate list of scores.
 */
package com.mivorio.dev331365.app406915;

import java.util.List;

public interface ListSorter {

	void sort(List list, List scores);

}
