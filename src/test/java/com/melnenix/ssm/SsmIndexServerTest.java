/*
 * Exercises the admin handler, the custom analyzers and the rls filter inside an embedded Solr
 * core built from a copy of the solr/ directory, together with an in-memory H2 database bound
 * under a JNDI name. startSolr sets up the static container, server and connection once for the
 * class. emptyIndexAndTables then clears the index and both security tables before every test, so
 * each test sees only the documents and rows it adds itself. The helpers index id/type pairs,
 * insert SEARCH_SECURITY rows, run filtered queries and read back the files the handler writes
 * under the copied conf directory.
 */
package com.melnenix.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melnenix.ssm.admin.SsmSolrAdminAction;
import com.melnenix.ssm.admin.client.SsmSolrAdminRequest;
import com.melnenix.ssm.admin.client.SsmSolrAdminResponse;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The plug-ins inside a real Solr core, made from a copy of solr/ under target/. */
public class SsmIndexServerTest {
    private static final Path HOME = Paths.get("target/test-solr");
    /**
     * The conf directory of the copied ssm core, where the tests read back stopwords.txt and
     * synonyms.txt after the handler rewrites them.
     */
    private static final File CONF = HOME.resolve("ssm/conf").toFile();
    private static CoreContainer container;
    private static EmbeddedSolrServer server;
    /**
     * A single connection kept open for the whole class and shared by every sql call.
     */
    private static Connection db;

    @BeforeClass
    public static void startSolr() throws Exception {
        Path from = Paths.get("solr");
        // Files.walk visits each directory before its contents, so createDirectories always runs
        // before any file is copied into that directory; REPLACE_EXISTING lets a rerun overwrite
        // the copy left by an earlier run.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            Path to = HOME.resolve(from.relativize(p).toString());
            // Skips the source core's data directory so no index built outside the test is carried
            // into target/.
            if (p.startsWith(from.resolve("ssm/data"))) {
                continue;
            } else if (Files.isDirectory(p)) {
                Files.createDirectories(to);
            } else {
                Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        container = new CoreContainer(HOME.toString());
        container.load();
        server = new EmbeddedSolrServer(container, "ssm");
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close, and INIT
        // runs search_security.sql each time a connection is opened.
        dataSource.setURL("jdbc:h2:mem:ssm;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'solr/search_security.sql'");
        // Binds the data source in Jetty's JNDI under the name ssmDBnonXA.
        new Resource("ssmDBnonXA", dataSource);
        db = dataSource.getConnection();
        // ACCOUNT_ACCESS exists only for these tests; the RLS SQL stored in SEARCH_SECURITY
        // selects from it.
        sql("CREATE TABLE ACCOUNT_ACCESS (user_name VARCHAR(20), account_id BIGINT)");
    }

    @AfterClass
    public static void stopSolr() {
        server.shutdown();
    }

    @Before
    public void emptyIndexAndTables() throws Exception {
        // Clearing the index and committing before each test keeps counts and visible ids
        // independent of the order in which tests run.
        server.deleteByQuery("*:*");
        server.commit();
        sql("DELETE FROM SEARCH_SECURITY", "DELETE FROM ACCOUNT_ACCESS");
    }

    /**
     * Runs each statement in order on the shared connection; JDBC connections start in auto-commit
     * mode, so every write is committed at once.
     */
    private static void sql(String... statements) throws Exception {
        for (String statement : statements) {
            db.createStatement().execute(statement);
        }
    }

    /**
     * Stores one SEARCH_SECURITY row of user, entity and SQL; single quotes in the SQL are doubled
     * so it fits inside a SQL string literal, for example 'bob' becomes ''bob''. userId and entity
     * are inserted as they are, so the values passed here contain no quotes.
     */
    private static void rls(String userId, String entity, String rlsSQL) throws Exception {
        sql("INSERT INTO SEARCH_SECURITY VALUES ('" + userId + "', '" + entity + "', '"
                + rlsSQL.replace("'", "''") + "')");
    }

    private static List<String> visibleIds(String filter) throws Exception {
        // Matches all documents, keeps only those passing the given filter, and sorts by id so
        // assertions can compare against a list in a fixed order; Solr returns its default page of
        // 10 rows, which is more than any test indexes.
        SolrQuery query = new SolrQuery("*:*").addFilterQuery(filter).addSort("id", SolrQuery.ORDER.asc);
        List<String> ids = new ArrayList<String>();
        for (SolrDocument doc : server.query(query).getResults()) {
            ids.add((String) doc.getFieldValue("id"));
        }
        return ids;
    }

    /**
     * Sends one admin request with the given action and value through the embedded server and
     * returns the typed response.
     */
    private static SsmSolrAdminResponse admin(SsmSolrAdminAction action, String value) throws Exception {
        SsmSolrAdminRequest request = new SsmSolrAdminRequest();
        request.setAction(action);
        request.setValue(value);
        return request.process(server);
    }

    private static List<String> lines(String file) throws Exception {
        return Files.readAllLines(new File(CONF, file).toPath());
    }

    private static List<String> tokens(String field, String text) throws Exception {
        // getCore takes a reference on the core, which close releases; the analyzer is used
        // afterwards while the container still holds the core open.
        SolrCore core = container.getCore("ssm");
        // Uses the field type's index analyzer, so the tokens are the ones the field would store.
        TokenStream stream = core.getLatestSchema().getFieldType(field).getAnalyzer()
                .tokenStream(field, new StringReader(text));
        core.close();
        // The term attribute is registered once and updated in place on each incrementToken, so
        // its text is read inside the loop.
        CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
        List<String> tokens = new ArrayList<String>();
        // Lucene requires reset before the first incrementToken and end then close afterwards, in
        // that order.
        stream.reset();
        while (stream.incrementToken()) {
            tokens.add(term.toString());
        }
        stream.end();
        stream.close();
        return tokens;
    }

    /**
     * Arguments come in id, type pairs, for example ("account_1", "account") gives one document,
     * so an odd-length list fails on the missing type.
     */
    private static void index(String... idsAndTypes) throws Exception {
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("id", idsAndTypes[i]);
            doc.addField("type", idsAndTypes[i + 1]);
            server.add(doc);
        }
        // One commit after all adds makes the whole batch visible to the next query.
        server.commit();
    }

    @Test
    public void updateStopWordsWritesOneLowerCaseWordALine() throws Exception {
        // "A, The" is split on the comma, trimmed and lowercased, giving one word a line, and the
        // response reports saved=OK.
        assertEquals("OK", admin(SsmSolrAdminAction.UPDATE_STOP_WORDS, "A, The").getResponse().get("saved"));
        assertEquals(Arrays.asList("a", "the"), lines("stopwords.txt"));
    }

    @Test
    public void updateSynonymsWritesMappingsAndSkipsEntriesWithoutEquals() throws Exception {
        // Entries are separated by ';', and each word right of '=' becomes a line mapping to the
        // lowercased word left of it, so "Television=tv, telly" gives two lines; "junk" has no '='
        // and writes nothing.
        admin(SsmSolrAdminAction.UPDATE_SYNONYMS, "Television=tv, telly;junk;car=auto");
        assertEquals(Arrays.asList("tv => television", "telly => television", "auto => car"),
                lines("synonyms.txt"));
    }

    @Test
    public void indexCountsCountEachType() throws Exception {
        index("account_1", "account", "account_2", "account", "user_bob", "user");
        // Types are space-separated; a requested type with no documents, here contact, comes back
        // as 0 rather than null.
        SsmSolrAdminResponse response = admin(SsmSolrAdminAction.GET_INDEX_COUNTS, "account user contact");
        assertEquals(Long.valueOf(2), response.getCount("account"));
        assertEquals(Long.valueOf(1), response.getCount("user"));
        assertEquals(Long.valueOf(0), response.getCount("contact"));
    }

    @Test
    public void handlerRefusesMissingValueAndMissingFile() throws Exception {
        // A null value is refused with code 400 before any file is touched.
        assertEquals(400, assertThrows(SolrException.class,
                () -> admin(SsmSolrAdminAction.UPDATE_STOP_WORDS, null)).code());
        File stopWords = new File(CONF, "stopwords.txt");
        stopWords.delete();
        try {
            assertEquals(404, assertThrows(SolrException.class,
                    () -> admin(SsmSolrAdminAction.UPDATE_STOP_WORDS, "a")).code());
        } finally {
            // Recreates an empty stopwords.txt even when the assertion fails, so the stop-word
            // test still finds the file whichever order the tests run in.
            stopWords.createNewFile();
        }
    }

    @Test
    public void fuzzyTitleFieldMakesFuzzyTerms() throws Exception {
        // Each token of "star wars" gets a ~ suffix, while the wildcard field below wraps each
        // token in '*'.
        assertEquals(Arrays.asList("star~", "wars~"), tokens("fuzzy_title", "star wars"));
    }

    @Test
    public void wildcardTitleFieldMakesWildcardTerms() throws Exception {
        assertEquals(Arrays.asList("*star*", "*wars*"), tokens("wildcard_title", "star wars"));
    }

    @Test
    public void rlsFilterKeepsOnlyTheAccountsTheUserMaySee() throws Exception {
        index("account_1", "account", "account_2", "account", "account_3", "account");
        // Bob may see accounts 1 and 3 and alice only account 2; the ids returned by each user's
        // SQL are matched against the part of the document id after '_'.
        sql("INSERT INTO ACCOUNT_ACCESS VALUES ('bob', 1), ('bob', 3), ('alice', 2)");
        rls("bob", "account", "SELECT account_id FROM ACCOUNT_ACCESS WHERE user_name = 'bob'");
        rls("alice", "account", "SELECT account_id FROM ACCOUNT_ACCESS WHERE user_name = 'alice'");
        assertEquals(Arrays.asList("account_1", "account_3"), visibleIds("{!rls entities=account userId=bob}"));
        assertEquals(Arrays.asList("account_2"), visibleIds("{!rls entities=account userId=alice}"));
    }

    @Test
    public void rlsFilterMatchesUserDocumentsByStringId() throws Exception {
        index("user_bob", "user", "user_carol", "user");
        // SELECT 'bob' yields the key bob, which matches user_bob but not user_carol.
        rls("bob", "user", "SELECT 'bob'");
        assertEquals(Arrays.asList("user_bob"), visibleIds("{!rls entities=user userId=bob}"));
        // ACCOUNT_ACCESS is empty in this test, so alice's SQL returns no keys; with
        // ignoreEmptyKeys=false, no user document is shown.
        rls("alice", "user", "SELECT user_name FROM ACCOUNT_ACCESS");
        assertEquals(Arrays.asList(), visibleIds("{!rls entities=user userId=alice ignoreEmptyKeys=false}"));
    }

    @Test
    public void rlsFilterOnEmptyKeysMissingRlsRowsAndOtherIds() throws Exception {
        // contact is not among the entities, so it is not filtered; an id without '_' is dropped
        index("account_1", "account", "contact_1", "contact", "readme", "note");
        // ACCOUNT_ACCESS is empty here, so bob's SQL returns no keys.
        rls("bob", "account", "SELECT account_id FROM ACCOUNT_ACCESS");
        // With the default ignoreEmptyKeys=true, the empty key set leaves accounts unfiltered, so
        // account_1 stays visible, while readme is dropped.
        assertEquals(Arrays.asList("account_1", "contact_1"), visibleIds("{!rls entities=account userId=bob}"));
        // With ignoreEmptyKeys=false, the same empty key set hides account_1, and only the
        // unfiltered contact remains.
        assertEquals(Arrays.asList("contact_1"), visibleIds("{!rls entities=account userId=bob ignoreEmptyKeys=false}"));
        // no SEARCH_SECURITY row for carol: her accounts are not filtered
        assertEquals(Arrays.asList("account_1", "contact_1"),
                visibleIds("{!rls entities=account userId=carol ignoreEmptyKeys=false}"));
    }
}
