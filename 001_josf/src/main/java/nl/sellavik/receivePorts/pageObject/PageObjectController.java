/*
 * Lists the page object models of a project by looking it up in a freshly read workspace and
 * reading every entry under its pageObjects folder as a PageObjectModel.
 */
package nl.sellavik.receivePorts.pageObject;

import java.nio.file.Paths;
import java.util.List;

import josf.model.pageObjects.PageObjectModel;
import josf.util.ObjectMapper;

import webApp.Starter;

/** The page object models of a project: pageObjects/*.json. */
public class PageObjectController {

    public static List<PageObjectModel> readAllModels(String projectId) {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        return ObjectMapper.readAll(Paths.get(location, "pageObjects"), PageObjectModel.class);
    }
}
