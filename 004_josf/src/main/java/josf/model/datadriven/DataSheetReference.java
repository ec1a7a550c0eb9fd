package josf.model.datadriven;

/** A step's reference to a data sheet. */
public class DataSheetReference {
}
