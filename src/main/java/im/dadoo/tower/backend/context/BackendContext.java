/*
 * Spring MVC configuration that scans the backend package and supplies one shared ZooKeeper
 * client, which Spring starts after creating it and closes when the context shuts down.
 */
package im.dadoo.tower.backend.context;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
@ComponentScan(value = "im.dadoo.tower.backend")
public class BackendContext {

    ////////////////////////////////////////////////////////// main logic
    @Bean(initMethod = "start", destroyMethod = "close")
    public CuratorFramework zkClient(@Value("${tower.zookeeper.address:localhost:2181}") String address) {
        // The client retries failed operations up to 3 times, with waits that grow exponentially
        // from a 1000 ms base; the address falls back to localhost:2181 when the property is
        // unset.
        return CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
    }

}
