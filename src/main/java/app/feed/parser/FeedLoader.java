/*
 * Downloads a feed URL and fills a NewsSection with its items. The URL is opened twice: the first
 * pass scans lines for an encoding declaration, defaulting to utf-8, and the second copies the
 * text in that encoding into a temporary file in the app cache directory, which a SAX parser then
 * reads through FeedHandler. Any failure is logged and the section is returned as far as it was
 * filled.
 */
package app.feed.parser;

import android.content.Context;

import app.core.AppLog;

import app.news.NewsSection;

import app.text.BodyContent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public abstract class FeedLoader {
	
	/**
	 * Resolves every external entity to empty input, so references in the feed load no outside
	 * content.
	 */
	public static InputSource emptyEntitySource(String publicId, String systemId) {
	    return new InputSource(new ByteArrayInputStream(new byte[0]));
	}
	
    public static NewsSection loadFeed(String urlString, int maxResults, Context context) {
    	NewsSection result = new NewsSection();
    	
        try {
        	// Set first so the section carries the URL as its id even when the download fails.
        	result.setId(urlString);
        	
            // trap charset
            InputStream inputStream = new URL(urlString).openStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // use readLine and find encoding.
            String line;
            String encoding = null;
            // Stops at the first line containing encoding for which BodyContent yields a value;
            // lines with the word but no value are skipped.
            while((line = bufferedReader.readLine()) != null) {
            	if (encoding != null) continue; 
            	else {
            		if (!line.contains("encoding")) continue;
            		
            		encoding = new BodyContent(line).getEncoding();
            		if (encoding != null) break; 
            	}
            }
            bufferedReader.close();
            inputStream.close();
            if (encoding == null) encoding = "utf-8";
        	
        	// create cache file
        	File cacheFile = File.createTempFile("rss-cache.xml", null, context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(cacheFile);
            
            // create stream
            inputStream = new URL(urlString).openStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            // copy the feed into the cache file
            while((line = bufferedReader.readLine()) != null) {
            	// readLine drops line breaks, so each line is written back with a line break,
            	// in the feed's declared encoding.
            	fos.write((line + "\n").getBytes(encoding));
            }
            fos.close(); // close
        	
    		SAXParserFactory factory = SAXParserFactory.newInstance();
    		String[] featuresList = {"http://xml.org/sax/features/external-general-entities","http://xml.org/sax/features/external-parameter-entities","http://apache.org/xml/features/nonvalidating/load-external-dtd"};
    		factory.setValidating(false);
    		// Each feature is set on its own, so one the parser does not support is logged without
    		// skipping the rest.
    		for (String feature : featuresList) {
    			try {
    				factory.setFeature(feature, false);
    			} catch (Exception e) {
    				AppLog.logDebugMessage(e.getClass().getName()+":"+e.getMessage());
    			}
    		}
    		try {
    			factory.setXIncludeAware(false);
    		} catch (Exception e) {
				AppLog.logDebugMessage(e.getClass().getName()+":"+e.getMessage());
    		}
    		SAXParser parser = factory.newSAXParser();
    		parser.getParser().setEntityResolver(FeedLoader::emptyEntitySource);
    		
            parser.parse(cacheFile, new FeedHandler(result));
            
            inputStream.close();
            
        } catch (Exception e) {
        	AppLog.logDebugMessage(e.getClass().getName()+":"+e.getMessage());
        }
        // Never null; after an error it holds whatever items were added before the failure.
        return result;
    }
}
