package josf.model.pageObjects;

import lombok.Data;

/** An input parameter of a page action or a request. */
@Data
public class PageActionVariable {
    private String id;
    private String name;
}
