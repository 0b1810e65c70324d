/*
 * Assembles a themed HTML email from a signer's stored pattern text, an email group theme and
 * template values. buildEmailPattern drives the process: it fills the subject, loads and scales
 * the organisation logo, and places the logo above or below the content. It then adds a summary,
 * the body rows from addEmailSections and the support block, and applies styling. Placeholder
 * filling is shared through buildPlainBody and buildHtmlBody. TemplateParams carries the variable
 * and default maps, an optional body override and the prefixes of segments to remove.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.secsignerext.WorkflowTaskTO.WorkflowType;

class EmailPatternFactory
{
	private static final char[] PUNCTUATION = { '.', ',', ';', '?', '!', ':' };

	/**
	 * The email group and its orgId must be non-null, or a NullPointerException carrying the given
	 * message is thrown before any work. A failure to load the HTML resource is rethrown as
	 * RestException.
	 */
	static SignatureFieldTO buildEmailPattern( SignerTO signer, SignerFlagsTO signerExt, @NotNull EMailGroup emailGroup, InviteMailData inviteMailData, TemplateParams templateParams, RequestContext ctx, Connection conn ) throws RestException
	{
		// Validate and get the email group orgId.
		Objects.requireNonNull( emailGroup, "Cannot create email pattern. The email group is null." );
		Long orgId = Objects.requireNonNull( emailGroup.getOrgId(), "Cannot create email pattern. The orgId in the email group is null." );

		// The subject is filled as plain text, so a non-empty body override in templateParams
		// replaces the signer's subject entirely.
		String mailSubject = buildPlainBody( signer.getSubject(), templateParams );

		EMailTheme theme = EMailGroupService.buildThemeValues( emailGroup, signerExt.getLabel(), conn );
		EmailHtmlBuilder html;
		try
		{
			html = new EmailHtmlBuilder( mailSubject );
		}
		catch( IOException e )
		{
			throw new RestException( "Email pattern could not be loaded from resources.", e );
		}

		OrgTheme orgTheme = OrgThemeService.getOrgTheme( orgId );
		SigningInput emailLogo = null;

		byte[] logoBytes = null;
		try
		{
			// The logo is scaled to the builder's logo height and re-encoded as PNG. A scaling
			// failure is only logged and leaves logoBytes null.
			logoBytes = Base64Codec.encodePng( Base64Codec.resize( orgTheme.getEmailLogoBytes( theme ), EmailHtmlBuilder.logoHeight.intValue(), true ) );
		}
		catch( IOException e )
		{
			Logger.logStackTraceWithMessage( e, "Cannot scale email logo" );
		}

		if( logoBytes != null )
		{
			// The id is "logo." plus six freshly encoded random bytes, so each call produces a new
			// id.
			String id = "logo." + DeviceHashCodec.encode( RandomBytes.generate( 6 ) );
			emailLogo = new SigningInput( orgTheme.getEmailLogoName( theme ), logoBytes );
			emailLogo.setKid( id );
			emailLogo.setAlg( MimeTypeResolver.detectMimeType( logoBytes ) );
			emailLogo.setCompact( true );
		}
		else
		{
			Logger.logWarning( "Email theme '" + theme + "' does not have an email logo (email logo id: " + theme.getLogoId() + ")" );
		}

		// The position is read as "horizontal,vertical", e.g. "left,bottom". With no theme value
		// the logo goes centre top. A vertical value that is neither top nor bottom places no
		// logo.
		String[] position = ( theme.getLogoPosition() == null ) ? new String[] { "center", "top" } : theme.getLogoPosition().split( "," );
		Long horizontal = MimeTypes.parseAlignment( position[0] );
		Long vertical = MimeTypes.parsePosition( position[1] );

		if( MimeTypes.isTop( vertical ) )
		{
			html.appendLogo( horizontal, emailLogo );
		}

		if( ObjectUtils.isTrue( theme.getShowSummary() ) )
		{
			String linkLabel = null;
			String linkUrl = null;
			// Summary link values are set only for editable workflow-end tasks whose sort order
			// has a pattern file; otherwise both are null. The cast requires such signers to be
			// WorkflowTaskTO instances.
			if( DefaultEMailGroup.hasPatternFilename( signer.getSortOrder() ) )
			{
				WorkflowType workflowType = ( (WorkflowTaskTO)signer ).getWorkflowType();
				if( signerExt.isEditable() && workflowType == WorkflowType.WORKFLOW_END )
				{
					linkLabel = resolveTemplate( templateParams.variables, "DOWNLOAD_PORTFOLIO_LINK", "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL" );
					linkUrl = theme.getDownloadLabel();
				}
			}
			html.appendSummary( mailSubject, linkUrl, linkLabel );
		}

		addEmailSections( html, theme, signer, signerExt, inviteMailData, templateParams, orgTheme, conn );

		if( MimeTypes.isBottom( vertical ) )
		{
			html.appendLogo( horizontal, emailLogo );
		}
		// These finishing steps run only after all rows are appended.
		html.appendSupport( theme );
		html.close();
		html.decorateLinks();
		html.applyStyles( theme );

		return SignatureFieldTO.of( signer.getSortOrder(), mailSubject, html.toString(), emailLogo );
	}

	/**
	 * Segments for the given prefixes are removed first, then placeholders are filled from call
	 * variables, then defaults, then the global table. For a placeholder that more than one map
	 * can fill, the earlier pass therefore wins.
	 */
	static String buildHtmlBody( String html, TemplateParams templateParams, boolean isResource, boolean isSubject )
	{
		StringBuilder buf = new StringBuilder( html );

		if( !CollectionUtils.isEmpty( templateParams.prefixes ) )
		{
			StringUtil.removeBracketedSegments( buf, templateParams.prefixes );
		}
		StringUtil.replacePatternsFlagged( buf, templateParams.variables, true );
		StringUtil.replacePatternsFlagged( buf, templateParams.defaults, false );
		StringUtil.replacePatternsFlagged( buf, MapUtils.toPatternMap( EMailValPatternDao.getPlaceholders() ), false );

		// A subject not loaded from a resource is wrapped in html and body tags, each added only
		// when missing.
		if( isSubject && !isResource )
		{
			if( buf.indexOf( "<html" ) < 0 )
			{
				buf.insert( 0, "<html><body>" );
			}
			if( buf.lastIndexOf( "</html>" ) < 0 )
			{
				buf.append( "</body></html>" );
			}
		}
		return buf.toString();
	}

	static String buildPlainBody( String body, TemplateParams templateParams )
	{
		StringBuilder buf = new StringBuilder();
		// The override is used whenever it has text. Filling then runs in the same order as the
		// HTML variant, but with the false flag for variables and with no segment removal or
		// wrapping.
		if( StringUtil.hasText( templateParams.bodyOverride ) )
		{
			buf.append( templateParams.bodyOverride );
		}
		else
		{
			buf.append( body );
		}

		StringUtil.replacePatternsFlagged( buf, templateParams.variables, false );
		StringUtil.replacePatternsFlagged( buf, templateParams.defaults, false );
		StringUtil.replacePatternsFlagged( buf, MapUtils.toPatternMap( EMailValPatternDao.getPlaceholders() ), false );
		return buf.toString();
	}

	private static void addEmailSections( EmailHtmlBuilder html, EMailTheme theme, SignerTO signer, SignerFlagsTO signerExt, InviteMailData inviteMailData, TemplateParams templateParams, OrgTheme orgTheme, Connection conn )
	{
		if( ObjectUtils.isTrue( theme.getAddReceiverName() ) )
		{
			html.appendRow( () -> normalizeText( theme.getSalutation(), EmailPatternUtils.getDisplayName( inviteMailData, conn ) ) );
		}
		else
		{
			html.appendRow( () -> normalizeText( theme.getSalutation(), (String)null ) );
		}
		// Sort order 23 adds a sender line, preferring the user's name over the user group's; with
		// neither set, no line is added.
		if( signer.getSortOrder() == 23 )
		{
			if( inviteMailData.getUserId() != null || inviteMailData.getUserGroup() != null )
			{
				String senderName = inviteMailData.getUserId() != null ? inviteMailData.getUserId().getName() : inviteMailData.getUserGroup().getName();

				html.appendRow( () -> theme.getSignaturePhrase() + " " + senderName );
			}
		}

		// Add the pattern.
		html.appendRawRow( () -> {
			// The signer's permission strings serve as URL patterns for appendMissingLinks. The
			// text is trimmed before newlines become br tags, so leading and trailing blank lines
			// add no breaks.
			String data = new String( signer.getSignature(), StandardCharsets.UTF_8 );
			// Add any links missing from the template.
			data = appendMissingLinks( signer.getPermissions(), data, theme.getLanguage(), orgTheme );
			// Build the HTML body.
			data = buildHtmlBody( data, templateParams, false, false ).trim();
			data = StringUtil.collapseNewlines( data, 2 );
			return StringUtil.newlineToBr( data );
		} );

		if( DefaultEMailGroup.hasPatternFilename( signer.getSortOrder() ) )
		{
			// Add workflow signer fields.
			if( signerExt.isRequired() && signer.hasSignerRights() )
			{
				// Previous and current signer lines appear only for required signers with signer
				// rights, and only when the variable has text. A signer gets the next signer's
				// name, otherwise the current one's.
				String prevSigner = resolveTemplate( templateParams.variables, "WORKFLOW_PREV_SIGNER_NAME" );
				if( StringUtil.hasText( prevSigner ) )
				{
					html.appendRow( () -> theme.getPrevSignerPhrase() + " " + prevSigner );
				}

				String currentSigner = resolveTemplate( templateParams.variables, signer.isSigner() ? "WORKFLOW_NEXT_SIGNER_NAME" : "WORKFLOW_CURRENT_SIGNER_NAME" );
				if( StringUtil.hasText( currentSigner ) )
				{
					html.appendRow( () -> theme.getSignatureLabel() + " " + currentSigner );
				}
			}

			// Add portfolio attachment fields.
			WorkflowType workflowType = ( (WorkflowTaskTO)signer ).getWorkflowType();

			if( signerExt.isVisible() && workflowType == WorkflowType.WORKFLOW_END )
			{
				if( signerExt.isLocked() )
				{
					// A locked attachment shows the attach phrase with the order value as
					// megabytes, e.g. 10 gives "(10MB)". Otherwise a positive limit shows only the
					// download label.
					html.appendRow( () -> theme.getMailAttachPhrase() + " (" + signerExt.getOrder() + "MB)" );
				}
				else if( signerExt.getLimit() > 0 )
				{
					html.appendRow( () -> theme.getDownloadLabel() );
				}
			}

			if( signerExt.isEditable() && workflowType == WorkflowType.WORKFLOW_END )
			{
				String placeholder = resolveTemplate( templateParams.variables, "DOWNLOAD_PORTFOLIO_LINK", "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL" );
				html.appendLinkRow( theme.getDownloadPhrase(), theme.getDownloadLabel(), placeholder );
			}
		}

		html.appendRow( () -> theme.getClosing() );
	}

	private static String normalizeText( String text1, String text2 )
	{
		// Joins the two parts with a space and adds a comma unless the text already ends in
		// punctuation, e.g. "Dear" and "Team" give "Dear Team,".
		if( text2 == null )
		{
			return StringUtil.ensureSuffixUnlessEndsWith( text1, ",", PUNCTUATION );
		}
		return StringUtil.ensureSuffixUnlessEndsWith( text1 + " " + text2, ",", PUNCTUATION );
	}

	private static String resolveTemplate( Map<String, String> variables, String... keys )
	{
		// Each key is wrapped in percent signs, so WORKFLOW_PREV_SIGNER_NAME is looked up as
		// "%WORKFLOW_PREV_SIGNER_NAME%". Keys are tried in the order given.
		return MapUtils.firstValue( variables, StringUtil.wrapEachWithChar( keys, '%' ) );
	}

	private static String appendMissingLinks( String[] urlPatterns, String html, String lang, OrgTheme orgTheme )
	{
		// With no patterns the HTML is returned unchanged. Otherwise each non-null pattern absent
		// from the text is HTML-escaped, translated for the language and appended after two line
		// breaks.
		if( urlPatterns == null )
		{
			return html;
		}

		StringBuilder builder = new StringBuilder( html );
		if( Arrays.stream( urlPatterns ).anyMatch( s -> s != null && builder.indexOf( s ) == -1 ) )
		{
			for( String s : urlPatterns )
			{
				if( s != null && builder.indexOf( s ) == -1 )
				{
					s = StringUtil.escapeHtml( s );
					builder.append( "<br><br>" ).append( orgTheme.translate( s, lang ) );
				}
			}
		}
		return builder.toString();
	}

	static class TemplateParams
	{
		/**
		 * When non-empty, replaces the signer's subject in buildPlainBody.
		 */
		final String bodyOverride;
		final Map<String, String> variables;
		final Map<String, String> defaults;
		final Set<String> prefixes;

		public TemplateParams( String emailBody, Map<String, String> variables, Map<String, String> defaults, Set<String> prefixes )
		{
			this.bodyOverride = emailBody;
			this.variables = variables;
			this.defaults = defaults;
			this.prefixes = prefixes;
		}
	}
}
