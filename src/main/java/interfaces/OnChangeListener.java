package interfaces;

/** Told when a watched structure changes (data.Node.Root calls it when its visible list changes). */
public interface OnChangeListener {
    void onChange();
}
