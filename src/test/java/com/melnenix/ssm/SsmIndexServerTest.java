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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The plug-ins inside a real Solr core, made from a copy of solr/ under target/. */
public class SsmIndexServerTest {
    private static final Path HOME = Paths.get("target/test-solr");
    private static final File CONF = HOME.resolve("ssm/conf").toFile();
    private static CoreContainer container;
    private static EmbeddedSolrServer server;

    @BeforeClass
    public static void startSolr() throws Exception {
        Path from = Paths.get("solr");
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            Path to = HOME.resolve(from.relativize(p).toString());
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
    }

    @AfterClass
    public static void stopSolr() {
        server.shutdown();
    }

    @Before
    public void emptyIndex() throws Exception {
        server.deleteByQuery("*:*");
        server.commit();
    }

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
        SolrCore core = container.getCore("ssm");
        TokenStream stream = core.getLatestSchema().getFieldType(field).getAnalyzer()
                .tokenStream(field, new StringReader(text));
        core.close();
        CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
        List<String> tokens = new ArrayList<String>();
        stream.reset();
        while (stream.incrementToken()) {
            tokens.add(term.toString());
        }
        stream.end();
        stream.close();
        return tokens;
    }

    private static void index(String... idsAndTypes) throws Exception {
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("id", idsAndTypes[i]);
            doc.addField("type", idsAndTypes[i + 1]);
            server.add(doc);
        }
        server.commit();
    }

    @Test
    public void updateStopWordsWritesOneLowerCaseWordALine() throws Exception {
        assertEquals("OK", admin(SsmSolrAdminAction.UPDATE_STOP_WORDS, "A, The").getResponse().get("saved"));
        assertEquals(Arrays.asList("a", "the"), lines("stopwords.txt"));
    }

    @Test
    public void updateSynonymsWritesMappingsAndSkipsEntriesWithoutEquals() throws Exception {
        admin(SsmSolrAdminAction.UPDATE_SYNONYMS, "Television=tv, telly;junk;car=auto");
        assertEquals(Arrays.asList("tv => television", "telly => television", "auto => car"),
                lines("synonyms.txt"));
    }

    @Test
    public void indexCountsCountEachType() throws Exception {
        index("account_1", "account", "account_2", "account", "user_bob", "user");
        SsmSolrAdminResponse response = admin(SsmSolrAdminAction.GET_INDEX_COUNTS, "account user contact");
        assertEquals(Long.valueOf(2), response.getCount("account"));
        assertEquals(Long.valueOf(1), response.getCount("user"));
        assertEquals(Long.valueOf(0), response.getCount("contact"));
    }

    @Test
    public void handlerRefusesMissingValueAndMissingFile() throws Exception {
        assertEquals(400, assertThrows(SolrException.class,
                () -> admin(SsmSolrAdminAction.UPDATE_STOP_WORDS, null)).code());
        File stopWords = new File(CONF, "stopwords.txt");
        stopWords.delete();
        try {
            assertEquals(404, assertThrows(SolrException.class,
                    () -> admin(SsmSolrAdminAction.UPDATE_STOP_WORDS, "a")).code());
        } finally {
            stopWords.createNewFile();
        }
    }

    @Test
    public void fuzzyTitleFieldMakesFuzzyTerms() throws Exception {
        assertEquals(Arrays.asList("star~", "wars~"), tokens("fuzzy_title", "star wars"));
    }

    @Test
    public void wildcardTitleFieldMakesWildcardTerms() throws Exception {
        assertEquals(Arrays.asList("*star*", "*wars*"), tokens("wildcard_title", "star wars"));
    }
}
