package josf.vcs.git;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

import josf.test.ProxySettings;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/** Git operations on a project folder, on JGit. */
public class GitController {

    private final Git git;

    /** Opens the repository at the location and signs its commits with the alias and email. */
    public GitController(String location, String alias, String email, String username, String password) throws IOException {
        this.git = Git.open(new File(location));
        StoredConfig config = git.getRepository().getConfig();
        if (alias != null) config.setString("user", null, "name", alias);
        if (email != null) config.setString("user", null, "email", email);
        config.save();
    }

    /**
     * Clones the remote into the folder, with the credentials when given and through the proxy
     * when it is enabled.
     */
    public static void cloneRemoteRepo(String remoteUrl, File directory, String username, String password, ProxySettings proxySettings) throws IOException {
        ProxySelector previous = ProxySelector.getDefault();
        if (proxySettings != null && proxySettings.isEnabled) {
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(proxySettings.host, proxySettings.port)));
        }
        try (Git ignored = Git.cloneRepository()
                .setURI(remoteUrl)
                .setDirectory(directory)
                .setCredentialsProvider(credentials(username, password))
                .call()) {
            // the clone is complete when call() returns
        } catch (GitAPIException e) {
            throw new IOException("Unable to clone " + remoteUrl + ": " + e.getMessage(), e);
        } finally {
            ProxySelector.setDefault(previous);
        }
    }

    private static UsernamePasswordCredentialsProvider credentials(String username, String password) {
        return username == null || username.isEmpty() ? null
                : new UsernamePasswordCredentialsProvider(username, password != null ? password : "");
    }

    public Ref getCurrentBranch() throws IOException {
        return git.getRepository().exactRef(git.getRepository().getFullBranch());
    }

    /** Creates a local branch, unless one of that name exists. */
    public void createBranch(String name) throws GitAPIException, IOException {
        if (git.getRepository().findRef("refs/heads/" + name) == null) {
            git.branchCreate().setName(name).call();
        }
    }

    public void checkoutBranch(String name, boolean force) throws GitAPIException {
        git.checkout().setName(name).setForced(force).call();
    }

    /** "refs/heads/main" and "refs/remotes/origin/main" both give "main". */
    public static String stripBranchName(String name) {
        return name.replaceFirst("^refs/(heads|remotes/[^/]+)/", "");
    }
}
