package josf.model.pageObjects;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A page object model with its page actions. */
@Data
public class PageObjectModel {
    private String id;
    private String title;
    private List<PageAction> actionList = new ArrayList<>();
}
