/*
 * Serves admin requests that overwrite the stop-word or synonym file in a Solr core's
 * configuration directory with values sent by a client. init may replace the two default file
 * names from the handler's defaults. handleRequestBody then reads the action and values
 * parameters, finds the config directory, checks that the target file already exists and hands it
 * to the matching writer. Each writer truncates the file and writes one entry per line. On an IO
 * error it sets a SolrException on the response and returns false, so the caller stops before the
 * success reply.
 */
package com.melnenix.ssm.admin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsmSolrAdminHandler extends RequestHandlerBase {
	
    /**
     * Keys in the handler's defaults section that override the two file names below.
     */
    private static final String SYNONYMS_FILE = "synonyms.file";

	private static final String STOPWORDS_FILE = "stopwords.file";

	private static final String ACTION = "action";

	private static final String VALUES = "v";

	private static Logger LOG = LoggerFactory.getLogger(SsmSolrAdminHandler.class);
	
	/**
	 * File names are resolved relative to the config directory, and init can override both.
	 */
	private String _synonymsFile = "synonyms.txt";
	
    private String _stopWordsFile = "stopwords.txt";

	@SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void init(NamedList args) {
    	super.init(args);
    	// defaults is null when the handler is configured without a defaults section, and then the
    	// built-in names stay.
    	if(this.defaults != null) {
    		String file = defaults.get(SYNONYMS_FILE);
    		if(file != null) {
    			this._synonymsFile = file;
    		}
    		
    		file = defaults.get(STOPWORDS_FILE);
    		if(file != null) {
    			this._stopWordsFile = file;
    		}
    	}
    }
    
	    
	
    @Override
	public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse res) throws Exception {
		
		String action = req.getParams().get(ACTION, null);
		String adminValues = req.getParams().get(VALUES, null);
		
		if(action == null || adminValues == null){
			res.setException(new SolrException(ErrorCode.BAD_REQUEST,"Action and/or Values can not be null"));
			return;
		}
		
		// An action name that matches no constant, including one in the wrong case, makes valueOf
		// throw IllegalArgumentException, which is not caught in this method.
		SsmSolrAdminAction adminAction = SsmSolrAdminAction.valueOf(action);
		
		SolrResourceLoader loader = req.getCore().getResourceLoader();
		File configdir = new File(loader.getConfigDir());
		
		// When the configured directory is not a filesystem path, it is resolved as a classpath
		// resource and turned into a File through its URI. A bad URI is reported as FORBIDDEN.
		if(!configdir.exists()){
			try {
				configdir = new File(loader.getClassLoader().getResource(loader.getConfigDir()).toURI());
			} catch (URISyntaxException e) {
				LOG.error("Can not access configuration directory!",e);
				res.setException(new SolrException(ErrorCode.FORBIDDEN,"Can not access configuration directory!",e));
				return;
			}
		}
		
		File adminFile = null;
		
		switch(adminAction){
		
			case UPDATE_STOP_WORDS:
				adminFile = new File(configdir,_stopWordsFile);
				// Only an existing file is rewritten. A missing one is reported as NOT_FOUND and
				// nothing is created.
				if(!adminFile.exists()) {
					res.setException(new SolrException(ErrorCode.NOT_FOUND,"Can not find: " + adminFile.getName() + " [" + adminFile.getAbsolutePath() + "]" ));
					return;
				}
				if(!createOrUpdateStopWords(adminFile, adminValues, res)){
					//the error is already been set. 
					return;
				}
				break;
				
			case UPDATE_SYNONYMS:
				adminFile = new File(configdir,_synonymsFile);
				if(!adminFile.exists()) {
					res.setException(new SolrException(ErrorCode.NOT_FOUND,"Can not find: " + adminFile.getName() + " [" + adminFile.getAbsolutePath() + "]" ));
					return;
				}
				if(!createOrUpdateSynonyms(adminFile, adminValues, res)){
					//the error is already been set. 
					return;
				}
				break;
				
			// GET_INDEX_COUNTS lands here, writes nothing and still gets the success reply below.
			default:
				
				
		}
		
		res.add("saved","OK");
		// Turns off HTTP caching headers for this reply, as each call changes files on disk.
		res.setHttpCaching(false);	
	}

	/**
	 * Example: values "Car=auto, automobile; TV=television" are lower-cased and become the lines
	 * "auto => car", "automobile => car" and "television => tv". Entries without exactly one "="
	 * are skipped.
	 */
	private boolean createOrUpdateSynonyms(File file, String commonNameMappings, SolrQueryResponse res) throws IOException {
		LOG.debug("SSM Synonyms/Common words: " + commonNameMappings);
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			file.createNewFile();
			// FileWriter without append truncates the file, so the previous mappings are replaced,
			// not merged.
			fw = new FileWriter(file.getAbsoluteFile());
			bw = new BufferedWriter(fw);
			
			String valueString = commonNameMappings.toLowerCase().trim();
           
            String[] valueArray = valueString.split(";");
            for (String val : valueArray) {
            	String [] mapping = val.trim().split("=");
            	if(mapping.length == 2){
            		String mappedTo = mapping[0].trim();
            		String [] commonNames = mapping[1].trim().split(",");
            		for(String mTo: commonNames){
            			String combined = mTo.trim() + " => " + mappedTo;
            			LOG.debug("Solr Synonym: " + combined);
            			bw.write(combined);
            			bw.newLine();
            		}
            	}
            }
			
		}
		catch (IOException ioe) {
			LOG.error("Failed to create/update synonyms file:" + file.getAbsoluteFile(),ioe);
			res.setException(new SolrException(ErrorCode.SERVER_ERROR,"Failed to create/update synonyms file:" + file.getAbsoluteFile()));
			return false;
		}
		finally{
			if(bw != null){
				try{
					// Closing the BufferedWriter flushes it and also closes the wrapped
					// FileWriter.
					bw.close();
				}catch(IOException e){
					LOG.warn("Failed to close synonyms file:" + file.getAbsoluteFile(),e);
				}
			}
		}
		return true;
	}
	
	/**
	 * Example: "The, A ,an" becomes the lines "the", "a" and "an". An empty value still writes one
	 * blank line, since splitting an empty string gives one empty element.
	 */
	private boolean createOrUpdateStopWords(File file, String stopWords, SolrQueryResponse res) {
			LOG.debug("SSM stop words: " + stopWords);
			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				file.createNewFile();
				fw = new FileWriter(file.getAbsoluteFile());
				bw = new BufferedWriter(fw);
				String valueString = stopWords.toLowerCase().trim();
               
                String[] valueArray = valueString.split(",");
                for (String val : valueArray) {
                	LOG.debug("Solr Stop word: " + val);
                	bw.write(val.trim());
                	bw.newLine();
                }
				
			}
			catch (IOException ioe) {
				LOG.error("Failed to create/update stopwords file:" + file.getAbsoluteFile(),ioe);
				res.setException(new SolrException(ErrorCode.SERVER_ERROR,"Failed to create/update stopwords file:" + file.getAbsoluteFile()));
				return false;
			}
			finally{
				if(bw != null){
					try{
						bw.close();
					}catch(IOException e){
						LOG.warn("Failed to close the stop words",e);
					}
				}
			}
			return true;
	}

	@Override
	public String getDescription() {
		return "SSM Index Server Admin Handler";
	}

	@Override
	public String getSource() {
		return "SSMIndexServer/src/main/java/com/melnenix/ssm/admin/SsmSolrAdminHandler";
	}
	
}
