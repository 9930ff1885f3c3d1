/*
 * Request item naming a store, a product and a quantity, serialized with the store_id, product_id
 * and quantity keys.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CartItem implements Serializable {

    @SerializedName("store_id")
    private Integer storeId;

    @SerializedName("product_id")
    private Integer productId;

    @SerializedName("quantity")
    private Integer quantity;

    public CartItem(int storeId, int productId) {
        // Defaults the quantity to one.
        this(storeId, productId, 1);
    }

    public CartItem(int storeId, int productId, int quantity) {
        this.storeId = storeId;
        this.productId = productId;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        // Builds a key=value line; for example, store 4, product 9 and the default quantity give
        // quantity=1,store_id=4,product_id=9.
        String output = "";
        output += "quantity=" + quantity;
        output += ",store_id=" + storeId;
        output += ",product_id=" + productId;
        return output;
    }
}
