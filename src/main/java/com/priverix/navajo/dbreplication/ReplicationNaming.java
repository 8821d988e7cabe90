/*
 * Builds hyphen-joined topic names for replicated tables from the tenant, the deployment, an
 * optional datasource and the table, and logs each name at info level. A table name containing '@'
 * is passed to the generation to produce a group name when a generation is given.
 */
package com.priverix.navajo.dbreplication;

import com.priverix.navajo.mongo.replication.Generation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationNaming {
    private static final Logger logger = LoggerFactory.getLogger(ReplicationNaming.class);

    private ReplicationNaming() {
    }

    /**
     * Parts are joined as given, with no escaping; for example, tenant "t1", deployment "dev",
     * datasource "db" and table "orders" give "t1-dev-db-orders".
     */
    public static String topicName(String tenant, String deployment, String datasource, String table) {
        String topic = tenant + "-" + deployment + "-" + datasource + "-" + table;
        logger.info("Created topic: {} from tenant: {} deployment: {} datasource: {} table: {}", topic, tenant, deployment, datasource, table);
        return topic;
    }


    public static String topicName(String tenant, String deployment, String table, Generation gen) {
        // Table names containing '@' are resolved through the generation's group name instead of
        // getting the tenant and deployment prefix; without a generation they get the prefix.
        if (table.indexOf('@') > -1) {
            if (gen == null) {
                logger.warn("Missing generation for topic {} tenant: {}",table, tenant);
            } else {
                return gen.generationalGroup(table);
            }
        }
        // For example, tenant "t1", deployment "dev" and table "orders" give "t1-dev-orders"; no
        // datasource appears in this form.
        String ingressTopic = tenant + "-" + deployment + "-" + table;
        logger.info("Created topic: {} from tenant: {} deployment: {} table: {}", ingressTopic, tenant, deployment, table);
        return ingressTopic;

    }
}
