/*
 * Holds one input location text and checks it in validate. The class declares a getter for it but
 * no setter.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

 public class MtDtInputLocType extends BusinessObject {

     private static final long serialVersionUID = 20231001001L;

     private String inputLocation;

     private static final String[] attributeNames =
             { "inputLocation" };

     @Override
     public String[] defAttributes() {
         return attributeNames;
     }

     @Override
     public boolean isSimpleIdentifiable() {
         return false;
     }

     @Override
     public void validate() throws MaxLengthException {
         // Null fails as REQUIRED. Anything longer than 255 characters fails as TOO_LONG, and no
         // limit number is passed with that error. An empty string passes.
         String IL = getInputLocation();
         if (IL == null) {
             throw new MaxLengthException(this,"inputLocation",BoErrorType.REQUIRED);
         }
         else {
             if (IL.length() > 255) {
                 throw new MaxLengthException(this,"inputLocation",BoErrorType.TOO_LONG);
             }
         }
     }

        public String getInputLocation() {
         return inputLocation;
        }
 }
