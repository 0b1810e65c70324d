/*
 * Draws the external object named by the single name operand. A Form is rendered by the page
 * renderer inside a saved graphics state; an Image is decoded, converted to the screen's color
 * model and drawn. Decoded images are cached in context.imageSlot under a key built from the
 * object number, and keys whose decode failed go into context.fontNames so later uses skip them. A
 * missing object, a missing subtype or an unknown subtype is logged and ignored. Exceptions from
 * image work are logged and do not reach the caller.
 */
package welroren.secsignerext;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImagingOpException;
import java.text.ParseException;
import java.util.List;

/**
 * Do
 */
class DoXObject extends Operator {

    DoXObject(List<PdfObject> operands) {
        super(PdfOperator.Do, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        // Exactly one operand is accepted. The PdfName cast in render relies on this check having
        // rejected everything else.
        if (operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command Do, but got " + operands.size());
            return false;
        } else if (!(operands.get(0) instanceof PdfName)) {
            Logger.logWarning("Parameter 'name' for command Do is not a name!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) throws ParseException {
        final PdfName xObjectName = (PdfName) operands.get(0);
        final PdfDictionary xObject = context.resources.getXObject(xObjectName);

        if (xObject == null) {
            Logger.logWarning("XObject " + xObjectName + " not found!");
            return;
        }

        // The cast assumes Subtype holds a name. A missing key returns early with a warning
        // instead of failing.
        final PdfName subtypeObj = (PdfName) xObject.getObject("Subtype");
        if (subtypeObj == null) {
            Logger.logWarning("Subtype is null. Cannot render XObject for Do command!");
            return;
        }

        // The lookup and subtype checks run before this test, so their warnings are still logged
        // for rasterized pages.
        if (context.rasterized) {
            return;
        }

        String subtypeName = subtypeObj.getName();
        if ("Form".equals(subtypeName)) {
            // Pushing before renderForm and popping after it keeps the form's graphics state
            // changes from carrying over into the rest of the page.
            context.pushState();
            pageRenderer.renderForm(xObject, context);
            context.popState();
        } else if ("Image".equals(subtypeName)) {
            if (!xObject.hasStream()) {
                return;
            }

            // Any exception in this block is logged by the two catches below and not rethrown, so
            // one bad image does not stop the page.
            try {

                // Example: object number 12 gives the key obj_12_Image. The same string keys both
                // the image cache and the failure set.
                final String fontKey = "obj_" + xObject.getObjectNumber() + '_' + subtypeName;

                // A key in fontNames marks an earlier failed decode, so the image is skipped
                // without another attempt.
                if (!context.fontNames.contains(fontKey)) {
                    Pair<BufferedImage, Boolean> pimage = context.imageSlot.get(fontKey);
                    if (pimage == null) {
                        pimage = Pair.empty();
                    }

                    long start = System.currentTimeMillis();
                    // cached is captured before decoding, so the timing log below is written only
                    // for images built on this call.
                    boolean cached = pimage.getFirst() != null;

                    BufferedImage image = pimage.getFirst();
                    Boolean isMask = pimage.getSecond();

                    if (image == null) {
                        Logger.logSevere("Creating image for Do command /" + subtypeName + " and filter " + xObject.getObject("Filter") + '.');
                        if (xObject.getStreamBytes() != null) {
                            long start1 = System.currentTimeMillis();
                            image = PdfPageRenderer.decodeImageXObject(xObject, false, null, context);
                        if (image != null) {
                                Logger.logSevere("Created image (" + image.getWidth() + "x" + image.getHeight() + ") in " + (System.currentTimeMillis() - start1) + "ms");
                                // An image with a 1-bit pixel size is treated as a mask. The flag
                                // is stored with the image, so cached reuse keeps it.
                                isMask = image.getColorModel().getPixelSize() == 1;
                                // While clipping, the decoded image is drawn but neither converted
                                // nor cached, so the next use decodes it again.
                                if (!context.isClipping()) {
                                    GraphicsConfiguration cfg = GraphicsEnvironment
                                            .getLocalGraphicsEnvironment().getDefaultScreenDevice()
                                            .getDefaultConfiguration();
                                    // When the image's color model differs from the default screen
                                    // configuration, the image is redrawn into a translucent
                                    // compatible image of the same size before it is cached.
                                    if (!image.getColorModel().equals(cfg.getColorModel())) {
                                        BufferedImage compatibleImage = cfg.createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);
                                        Graphics g = compatibleImage.getGraphics();
                                        g.drawImage(image, 0, 0, null);
                                        g.dispose();
                                        image = compatibleImage;
                                    }
                                    context.imageSlot.put(fontKey, Pair.of(image, isMask));
                                }
                            }
                        }
                    }

                    if (image != null) {
                        if (!cached) {
                            Logger.logSevere("Requested image '" + fontKey + "' rendered new in " + (System.currentTimeMillis() - start) + "ms.");
                        }

                        PdfPageRenderer.drawImage(
                            image,
                            xObject,
                            ObjectUtils.toBoolean(isMask),
                            context
                        );

                        // flush releases the image's reconstructable resources after drawing. The
                        // BufferedImage itself stays in imageSlot for reuse.
                        image.flush();

                    } else {
                        Logger.logWarning("Could not create image for pdf renderer: Do=" + subtypeName + " Dict=" + xObject);
                        // Recording the key stops every later Do of this object from trying to
                        // decode it again.
                        context.fontNames.add(fontKey);
                    }
                }
            } catch (ImagingOpException e) {
                Logger.logStackTraceWithMessage(e, "error during image rendering Do=" + subtypeName);
            } catch (Exception e) {
                Logger.logStackTraceWithMessage(e, "error during image rendering Do=" + subtypeName);
            }
        } else {
            Logger.logWarning("Encountered unknown XObject type " + subtypeObj.getName() + " for Do command!");
        }

    }
}
