// A small stand-in for the maker's library.
package leigh.eo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class EOJsonSerializer {
    private static final Gson gson = new Gson();

    public static JsonElement toJson(EO eo) {
        return gson.toJsonTree(eo);
    }
}
