package ibi.client.web.beans.datasource;

import java.io.Serializable;

/**
 * Stores user selections for converting the input data source to an Access
 * File.
 */
public class IBIDatasourceAccessFileData implements Serializable
{
   private static final long serialVersionUID = 4809017883826856249L;

   private static final String FQCN = IBIDatasourceSelectionCriteria.class.getName();
   /**
    * These defaults stand until the user picks other values; every fresh instance starts with
    * them.
    */
   private String acxFormat = "DFIX";
   private String acxDelimiter = "TAB";
   private String acxHeader = "NO";

   /**
    * @return Returns the acxFormat.
    */
   public String getAcxFormat()
   {
      return acxFormat;
   }

   /**
    * @param acxFormat The acxFormat to set.
    */
   public void setAcxFormat( String acxFormat )
   {
      // No check is made on the value; any string, null included, replaces the default.
      this.acxFormat = acxFormat;
   }

   /**
    * @return Returns the acxDelimiter.
    */
   public String getAcxDelimiter()
   {
      return acxDelimiter;
   }

   /**
    * @param acxDelimiter The acxDelimiter to set.
    */
   public void setAcxDelimiter( String acxDelimiter )
   {
      this.acxDelimiter = acxDelimiter;
   }

   /**
    * @return Returns the acxHeader.
    */
   public String getAcxHeader()
   {
      return acxHeader;
   }

   /**
    * @param acxHeader The acxHeader to set.
    */
   public void setAcxHeader( String acxHeader )
   {
      this.acxHeader = acxHeader;
   }
}
