/*
 * Empty Serializable parent shared by the response types; it adds no fields.
 */
package gr.valmevex.api;

import java.io.Serializable;

public class BaseResponse implements Serializable {
}
