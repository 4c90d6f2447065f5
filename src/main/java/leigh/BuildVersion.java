/*
 * Product name and version string that ends the body of the 404 page.
 */
package leigh;

public class BuildVersion {
    public static final String ESP_PROD_STR = "ESP Kabe 1.0";
}
