/*
 * Stores configuration strings as ZooKeeper node data under /tower/config, with common values at
 * common/<key> and per-application values at custom/<appName>/<key>, all through the shared
 * Curator client. Writes check their input with Spring Assert, overwrite an existing node or else
 * create it along with any missing parents, and report the outcome as a boolean instead of
 * throwing. Reads list a scope's children and fetch each child's data as UTF-8, skipping children
 * deleted between the listing and the read.
 */
package im.dadoo.tower.backend.so;

import com.google.common.base.Charsets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * <pre>
 * im.dadoo.tower.backend.so.ConfigSo
 * </pre>
 *
 */
@Service
public class ConfigSo {

    private static final Logger MLOGGER = LoggerFactory.getLogger(ConfigSo.class);

    /**
     * Every failure is logged twice: the bare message goes to the class logger, and the full stack
     * trace with the input values goes to this logger named after Exception.
     */
    private static final Logger ELOGGER = LoggerFactory.getLogger(Exception.class);

    ////////////////////////////////////////////////////////// fields definition
    @Resource
    private CuratorFramework zkClient;

    ////////////////////////////////////////////////////////// main logic
    public boolean insertCommon(String key, String value) {
        boolean r = false;
        try {
            // A failed Assert throws IllegalArgumentException, which the catch below turns into
            // false. A "/" is refused because it would add path levels: key "a/b" would address a
            // nested node instead of a direct child of common.
            Assert.hasText(key, "key can not be blank");
            Assert.isTrue(!key.contains("/"), "key can not contain /");
            Assert.notNull(value, "value can not be null");

            String path = String.format("/tower/config/common/%s", key);
            // An existing node has only its data replaced; otherwise create also builds any absent
            // parents, such as /tower/config/common itself, as container nodes.
            if (this.zkClient.checkExists().forPath(path) != null) {
                this.zkClient.setData().forPath(path, value.getBytes(Charsets.UTF_8));
            } else {
                this.zkClient.create().creatingParentContainersIfNeeded().forPath(path, value.getBytes(Charsets.UTF_8));
            }

            r = true;
        } catch (Exception e) {
            MLOGGER.error(e.getMessage());
            ELOGGER.error(String.format("common config insert error, key=%s, value=%s", key, value), e);
        }

        return r;
    }

    public boolean insertCustom(String appName, String key, String value) {
        boolean r = false;
        try {
            // appName becomes a path segment, so it must be non-blank just like the key.
            Assert.hasText(appName, "appName can not be blank");
            Assert.hasText(key, "key can not be blank");
            Assert.isTrue(!key.contains("/"), "key can not contain /");
            Assert.notNull(value, "value can not be null");

            // For example, appName "shop" and key "timeout" give
            // /tower/config/custom/shop/timeout.
            String path = String.format("/tower/config/custom/%s/%s", appName, key);
            if (this.zkClient.checkExists().forPath(path) != null) {
                this.zkClient.setData().forPath(path, value.getBytes(Charsets.UTF_8));
            } else {
                this.zkClient.create().creatingParentContainersIfNeeded().forPath(path, value.getBytes(Charsets.UTF_8));
            }

            r = true;
        } catch (Exception e) {
            MLOGGER.error(e.getMessage());
            ELOGGER.error(String.format("custom config insert error, appName=%s, key=%s, value=%s", appName, key, value), e);
        }

        return r;
    }

    /** all common values; empty when none is stored yet, null when ZooKeeper can't be read */
    public Map<String, String> mapByCommon() {
        // The map starts empty, so a scope node without children yields an empty map rather than
        // null.
        Map<String, String> r = new HashMap<String, String>();
        try {
            String path = "/tower/config/common";
            // getChildren returns bare child names, not full paths, so each node's path is rebuilt
            // before reading its data.
            List<String> children = this.zkClient.getChildren().forPath(path);
            if (!CollectionUtils.isEmpty(children)) {
                for (String key: children) {
                    String fullpath = path + "/" + key;
                    try {
                        // A child deleted after the listing throws NoNodeException; skipping it
                        // lets the remaining values still load.
                        String value = new String(this.zkClient.getData().forPath(fullpath), Charsets.UTF_8);
                        r.put(key, value);
                    } catch (KeeperException.NoNodeException e) {
                        // removed since the listing: no longer a value
                    }
                }
            }
        } catch (Exception e) {
            MLOGGER.error(e.getMessage());
            ELOGGER.error("common config map error", e);
            // A NoNodeException that reaches this point can only come from getChildren, meaning
            // nothing has been stored in this scope yet, so the empty map is kept; any other
            // failure returns null.
            if (!(e instanceof KeeperException.NoNodeException)) {
                r = null;
            }
        }

        return r;
    }

    /** the application's values; empty when none is stored yet, null when ZooKeeper can't be read */
    public Map<String, String> mapByCustom(String appName) {
        Map<String, String> r = new HashMap<String, String>();
        try {
            // String.format turns a null appName into the segment "null", so the read targets
            // /tower/config/custom/null.
            String path = String.format("/tower/config/custom/%s", appName);
            List<String> children = this.zkClient.getChildren().forPath(path);
            if (!CollectionUtils.isEmpty(children)) {
                for (String key: children) {
                    String fullpath = path + "/" + key;
                    try {
                        String value = new String(this.zkClient.getData().forPath(fullpath), Charsets.UTF_8);
                        r.put(key, value);
                    } catch (KeeperException.NoNodeException e) {
                        // removed since the listing: no longer a value
                    }
                }
            }
        } catch (Exception e) {
            MLOGGER.error(e.getMessage());
            ELOGGER.error("custom config map error", e);
            // As in mapByCommon, a missing application node means nothing is stored yet and
            // returns the empty map; any other error returns null.
            if (!(e instanceof KeeperException.NoNodeException)) {
                r = null;
            }
        }

        return r;
    }

}
