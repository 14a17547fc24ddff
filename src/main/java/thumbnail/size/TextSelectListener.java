/*
 * Callback that receives a chosen text colour, background and shade, each as a string.
 */
package thumbnail.size;

public interface TextSelectListener {
         void onTextSelected(String color, String bg, String shade);
}
