/*
 * Host callback that receives a tapped size button's tag, split into standard and custom picks.
 */
package thumbnail.size;

public interface SizeSelectListener {
        void onSizeSelected(String size);
        void onCustomSizeSelected(String type);
}
