/*
 * Supplies Spring's commons-based multipart resolver with a WFServletFileUpload as its upload
 * parser, and otherwise keeps the parent's behaviour.
 */
package com.cydetia.webutil;

import javax.servlet.ServletContext;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * Spring MultipartResolver that uses WFServletFileUpload for parsing uploads.
 */
public class WFCommonsMultipartResolver extends CommonsMultipartResolver {
  
  public WFCommonsMultipartResolver() {
    super();
  }
  
  public WFCommonsMultipartResolver(ServletContext servletContext) {
    super(servletContext);
  }
  
  /**
   * Spring calls this to build the parser, so every upload is handled by WFServletFileUpload.
   */
  protected FileUpload newFileUpload(FileItemFactory fileItemFactory) {
    return new WFServletFileUpload(fileItemFactory);
  }

}
