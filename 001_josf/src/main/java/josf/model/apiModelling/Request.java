package josf.model.apiModelling;

import java.util.ArrayList;
import java.util.List;

import josf.model.base.PostCondition;
import josf.model.pageObjects.PageActionVariable;

import lombok.Getter;
import lombok.Setter;

/** A stored API request of a resource, with its post-request steps and input variables. */
public class Request {
    public String id;
    public String apiResourceId;
    public String title;
    public String description;
    public PostCondition postCondition;
    @Getter @Setter
    private List<PageActionVariable> variableList = new ArrayList<>();
}
