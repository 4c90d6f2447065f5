// A small stand-in for the maker's library.
package leigh.eo;

import java.util.LinkedHashMap;

public class EO extends LinkedHashMap<String, Object> {
}
