-- Tables and sequences of the business objects, applied by ConnectionSettings.setupDatabase
-- (the program's setup step) in the configured schema; every statement may run again.
--
-- How BaseDao maps a business object to its table:
--   table     the simple class name, lower case (WorkflDocument -> workfldocument)
--   key       the column(s) named by getIdName(), default <Class>Id; a single ID without getter of
--             its own is BIGINT, filled from the sequence <Class>ID
--   columns   the names of defAttributes(), lower case; Long -> BIGINT, Integer/Short -> INTEGER,
--             Boolean -> INTEGER (1/0), Date -> TIMESTAMP, byte[] -> BYTEA, BigDecimal -> NUMERIC,
--             Double/Float -> DOUBLE PRECISION, String and other types -> TEXT
-- Statements end with ';' at the end of a line; lines starting with "--" are skipped.

-- AcmeClient
CREATE SEQUENCE IF NOT EXISTS acmeclientid;
CREATE TABLE IF NOT EXISTS "acmeclient" (
    "acmeclientid" BIGINT NOT NULL DEFAULT nextval('acmeclientid'),
    "acmeextaccntbindid" BIGINT,
    "clientpubkeyjson" TEXT,
    "clientkeyid" BYTEA,
    PRIMARY KEY ("acmeclientid")
);

-- AcmeExtAccntBind
CREATE SEQUENCE IF NOT EXISTS acmeextaccntbindid;
CREATE TABLE IF NOT EXISTS "acmeextaccntbind" (
    "acmeextaccntbindid" BIGINT NOT NULL DEFAULT nextval('acmeextaccntbindid'),
    "useridid" BIGINT,
    "eabhmackey" TEXT,
    PRIMARY KEY ("acmeextaccntbindid")
);

-- AlertAdmin
CREATE SEQUENCE IF NOT EXISTS alertadminid;
CREATE TABLE IF NOT EXISTS "alertadmin" (
    "alertadminid" BIGINT NOT NULL DEFAULT nextval('alertadminid'),
    "alerttypeid" BIGINT,
    "orgid" BIGINT,
    "mailto" TEXT,
    "mailcc" TEXT,
    "mailsubject" TEXT,
    "alerttext" TEXT,
    PRIMARY KEY ("alertadminid")
);

-- AlertType
CREATE TABLE IF NOT EXISTS "alerttype" (
    "alerttypeid" BIGINT NOT NULL,
    "description" TEXT,
    PRIMARY KEY ("alerttypeid")
);

-- AlignmentType
CREATE TABLE IF NOT EXISTS "alignmenttype" (
    "alignmenttypeid" BIGINT,
    "description" TEXT
);

-- ArchDocument
CREATE SEQUENCE IF NOT EXISTS archdocumentid;
CREATE TABLE IF NOT EXISTS "archdocument" (
    "archdocumentid" BIGINT NOT NULL DEFAULT nextval('archdocumentid'),
    "archportfolioid" BIGINT,
    "workfldocumentid" BIGINT,
    "documentname" TEXT,
    "document" BYTEA,
    "docdownloadcount" BIGINT,
    "hassignature" INTEGER,
    "signaturesvalid" INTEGER,
    "signatures" BYTEA,
    "validationrepdoc" BYTEA,
    "revokedby" BIGINT,
    "revokedat" TIMESTAMP,
    "revocationreason" TEXT,
    "revocationtype" BIGINT,
    PRIMARY KEY ("archdocumentid")
);

-- ArchFilter
CREATE SEQUENCE IF NOT EXISTS archfilterid;
CREATE TABLE IF NOT EXISTS "archfilter" (
    "archfilterid" BIGINT NOT NULL DEFAULT nextval('archfilterid'),
    "archportfolioid" BIGINT,
    "orgid" BIGINT,
    "archfiltertypeid" BIGINT,
    "filtervalue" TEXT,
    "workflowstarted" TIMESTAMP,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("archfilterid")
);

-- ArchivedMail
CREATE SEQUENCE IF NOT EXISTS archivedmailid;
CREATE TABLE IF NOT EXISTS "archivedmail" (
    "archivedmailid" BIGINT NOT NULL DEFAULT nextval('archivedmailid'),
    "orgid" BIGINT,
    "messageid" TEXT,
    "inreplyto" TEXT,
    "reversepath" TEXT,
    "mailfrom" TEXT,
    "maildate" TIMESTAMP,
    "subject" TEXT,
    "mail" BYTEA,
    "indexed" TEXT,
    "aiprocessed" TEXT,
    PRIMARY KEY ("archivedmailid")
);

-- ArchMailAttment
CREATE SEQUENCE IF NOT EXISTS archmailattmentid;
CREATE TABLE IF NOT EXISTS "archmailattment" (
    "archmailattmentid" BIGINT NOT NULL DEFAULT nextval('archmailattmentid'),
    "archivedmailid" BIGINT,
    "filename" TEXT,
    "contenttype" TEXT,
    "content" TEXT,
    PRIMARY KEY ("archmailattmentid")
);

-- ArchMailRecip
CREATE SEQUENCE IF NOT EXISTS archmailrecipid;
CREATE TABLE IF NOT EXISTS "archmailrecip" (
    "archmailrecipid" BIGINT NOT NULL DEFAULT nextval('archmailrecipid'),
    "archivedmailid" BIGINT,
    "recipient" TEXT,
    "cc" INTEGER,
    "bcc" INTEGER,
    PRIMARY KEY ("archmailrecipid")
);

-- ArchMailRef
CREATE SEQUENCE IF NOT EXISTS archmailrefid;
CREATE TABLE IF NOT EXISTS "archmailref" (
    "archmailrefid" BIGINT NOT NULL DEFAULT nextval('archmailrefid'),
    "archivedmailid" BIGINT,
    "messageid" TEXT,
    PRIMARY KEY ("archmailrefid")
);

-- ArchMetadata
CREATE SEQUENCE IF NOT EXISTS archmetadataid;
CREATE TABLE IF NOT EXISTS "archmetadata" (
    "archmetadataid" BIGINT NOT NULL DEFAULT nextval('archmetadataid'),
    "archportfolioid" BIGINT,
    "orgid" BIGINT,
    "metadatatypeid" BIGINT,
    "metadatavalue" TEXT,
    "metadataindex" BIGINT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("archmetadataid")
);

-- ArchPortfolio
CREATE SEQUENCE IF NOT EXISTS archportfolioid;
CREATE TABLE IF NOT EXISTS "archportfolio" (
    "archportfolioid" BIGINT NOT NULL DEFAULT nextval('archportfolioid'),
    "workflportfolioid" BIGINT,
    "useridid" BIGINT,
    "modifiedby" BIGINT,
    "orgid" BIGINT,
    "datecreated" TIMESTAMP,
    "datechanged" TIMESTAMP,
    "version" BIGINT,
    "fetchcount" BIGINT,
    "fileid" TEXT,
    "workflowstarterid" BIGINT,
    "templatename" TEXT,
    "status" TEXT,
    "apiversion" TEXT,
    "creationdate" TIMESTAMP,
    "starteddate" TIMESTAMP,
    "processedstatus" TEXT,
    "processedstatusmsg" TEXT,
    "portfolioname" TEXT,
    "transactionid" TEXT,
    PRIMARY KEY ("archportfolioid")
);

-- BoErrorType
CREATE SEQUENCE IF NOT EXISTS boerrortypeid;
CREATE TABLE IF NOT EXISTS "boerrortype" (
    "boerrortypeid" BIGINT NOT NULL DEFAULT nextval('boerrortypeid'),
    "description" TEXT,
    "alerttext" TEXT,
    PRIMARY KEY ("boerrortypeid")
);

-- CertificateConf
CREATE TABLE IF NOT EXISTS "certificateconf" (
    "orgid" BIGINT NOT NULL,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    "orgshortnamelta" TEXT,
    PRIMARY KEY ("orgid")
);

-- Chat
CREATE SEQUENCE IF NOT EXISTS chatid;
CREATE TABLE IF NOT EXISTS "chat" (
    "chatid" BIGINT NOT NULL DEFAULT nextval('chatid'),
    "name" TEXT,
    "description" TEXT,
    "datecreated" TIMESTAMP,
    "createdby" TEXT,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("chatid")
);

-- Chatbot
CREATE SEQUENCE IF NOT EXISTS chatbotid;
CREATE TABLE IF NOT EXISTS "chatbot" (
    "chatbotid" BIGINT NOT NULL DEFAULT nextval('chatbotid'),
    "orgid" BIGINT,
    "owneruseridid" BIGINT,
    "name" TEXT,
    "description" TEXT,
    "systemprompt" BYTEA,
    "welcomemessage" BYTEA,
    "temperature" INTEGER,
    "active" INTEGER,
    "llmproviderid" BIGINT,
    "generatewelcomemsg" INTEGER,
    "disablewelcomemsg" INTEGER,
    PRIMARY KEY ("chatbotid")
);

-- ChatbotTool
CREATE TABLE IF NOT EXISTS "chatbottool" (
    "chatbotid" BIGINT NOT NULL,
    "llmtoolid" BIGINT NOT NULL,
    "active" INTEGER,
    PRIMARY KEY ("chatbotid", "llmtoolid")
);

-- ChatFlags
CREATE TABLE IF NOT EXISTS "chatflags" (
    "chatid" BIGINT NOT NULL,
    "useridid" BIGINT NOT NULL,
    "pinned" INTEGER,
    "pinnedindex" INTEGER,
    "labeltypeid" INTEGER,
    PRIMARY KEY ("chatid", "useridid")
);

-- ChatMember
CREATE SEQUENCE IF NOT EXISTS chatmemberid;
CREATE TABLE IF NOT EXISTS "chatmember" (
    "chatmemberid" BIGINT NOT NULL DEFAULT nextval('chatmemberid'),
    "chatid" BIGINT,
    "useridid" BIGINT,
    "chatbotid" BIGINT,
    PRIMARY KEY ("chatmemberid")
);

-- CityLocation
CREATE TABLE IF NOT EXISTS "citylocation" (
    "citylocationid" BIGINT,
    "countryshortname2" TEXT,
    "region" TEXT,
    "cityname" TEXT,
    "postalcode" TEXT,
    "latitude" TEXT,
    "longitude" TEXT
);

-- CityWhoIsIP
CREATE TABLE IF NOT EXISTS "citywhoisip" (
    "startipnum" BIGINT NOT NULL,
    "endipnum" BIGINT,
    "citylocationid" BIGINT,
    PRIMARY KEY ("startipnum")
);

-- CnfgImpExpTables
CREATE TABLE IF NOT EXISTS "cnfgimpexptables" (
    "configimpexportid" BIGINT,
    "affectedtable" TEXT
);

-- CntngntTemplate
CREATE SEQUENCE IF NOT EXISTS cntngnttemplateid;
CREATE TABLE IF NOT EXISTS "cntngnttemplate" (
    "cntngnttemplateid" BIGINT NOT NULL DEFAULT nextval('cntngnttemplateid'),
    "orgid" BIGINT,
    "cntngntusertypeid" BIGINT,
    "cntngntpaytypeid" BIGINT,
    "visibility" BIGINT,
    "runtime" BIGINT,
    "deactivated" INTEGER,
    "pricecurrency" TEXT,
    "priceamount" BIGINT,
    "titlegerman" TEXT,
    "titleenglish" TEXT,
    "descriptiongerman" TEXT,
    "descriptionenglish" TEXT,
    "name" TEXT,
    "simplesig" BIGINT,
    "advancedsig" BIGINT,
    "advancedseal" BIGINT,
    "qualifiedsealid" BIGINT,
    "qualifiedsig" BIGINT,
    "qualifiedseal" BIGINT,
    "simplermtsig" BIGINT,
    "advancedrmtsig" BIGINT,
    "qualifiedrmtsig" BIGINT,
    "qualifiedrmtseal" BIGINT,
    "identification" BIGINT,
    "sms" BIGINT,
    "ulsimplesig" INTEGER,
    "uladvancedsig" INTEGER,
    "uladvancedseal" INTEGER,
    "ulqualifiedsealid" INTEGER,
    "ulqualifiedsig" INTEGER,
    "ulqualifiedseal" INTEGER,
    "ulsimplermtsig" INTEGER,
    "uladvancedrmtsig" INTEGER,
    "ulqualifiedrmtsig" INTEGER,
    "ulqualifiedrmtseal" INTEGER,
    "ulidentification" INTEGER,
    "ulsms" INTEGER,
    "orderby" BIGINT,
    "setupfeeamount" BIGINT,
    "parenttemplate" BIGINT,
    PRIMARY KEY ("cntngnttemplateid")
);

-- CntngntUserGroup
CREATE TABLE IF NOT EXISTS "cntngntusergroup" (
    "cntngntusertypeid" BIGINT NOT NULL,
    "groupname" TEXT NOT NULL,
    PRIMARY KEY ("cntngntusertypeid", "groupname")
);

-- CntngntUserType
CREATE SEQUENCE IF NOT EXISTS cntngntusertypeid;
CREATE TABLE IF NOT EXISTS "cntngntusertype" (
    "cntngntusertypeid" BIGINT NOT NULL DEFAULT nextval('cntngntusertypeid'),
    "orgid" BIGINT,
    "name" TEXT,
    "titlegerman" TEXT,
    "titleenglish" TEXT,
    "orderby" BIGINT,
    "usesstartercntgngt" INTEGER,
    PRIMARY KEY ("cntngntusertypeid")
);

-- CollectedCert
CREATE SEQUENCE IF NOT EXISTS collectedcertid;
CREATE TABLE IF NOT EXISTS "collectedcert" (
    "collectedcertid" BIGINT NOT NULL DEFAULT nextval('collectedcertid'),
    "orgid" BIGINT,
    "certowneremail" TEXT,
    "cert" BYTEA,
    "validnotbefore" TIMESTAMP,
    "validnotafter" TIMESTAMP,
    "datechanged" TIMESTAMP,
    "datecreated" TIMESTAMP,
    "modifiedby" TEXT,
    "createdby" TEXT,
    "active" INTEGER,
    PRIMARY KEY ("collectedcertid")
);

-- ConfigImpExport
CREATE SEQUENCE IF NOT EXISTS configimpexportid;
CREATE TABLE IF NOT EXISTS "configimpexport" (
    "configimpexportid" BIGINT NOT NULL DEFAULT nextval('configimpexportid'),
    "datecreated" TIMESTAMP,
    "imported" INTEGER,
    "export" INTEGER,
    "json" BYTEA,
    "orgid" BIGINT,
    PRIMARY KEY ("configimpexportid")
);

-- Contact
CREATE SEQUENCE IF NOT EXISTS contactid;
CREATE TABLE IF NOT EXISTS "contact" (
    "contactid" BIGINT NOT NULL DEFAULT nextval('contactid'),
    "personid" BIGINT,
    "orgid" BIGINT,
    "contacttypeid" BIGINT,
    "co" TEXT,
    "address1" TEXT,
    "address2" TEXT,
    "zipcode" TEXT,
    "city" TEXT,
    "telnr" TEXT,
    "countryid" BIGINT,
    "state" TEXT,
    PRIMARY KEY ("contactid")
);

-- ContactDirConfig
CREATE TABLE IF NOT EXISTS "contactdirconfig" (
    "orgid" BIGINT NOT NULL,
    "name" TEXT NOT NULL,
    "value" TEXT,
    "modifiedby" TEXT,
    "datechanged" TIMESTAMP,
    PRIMARY KEY ("orgid", "name")
);

-- ContactDirectory
CREATE SEQUENCE IF NOT EXISTS contactdirectoryid;
CREATE TABLE IF NOT EXISTS "contactdirectory" (
    "contactdirectoryid" BIGINT NOT NULL DEFAULT nextval('contactdirectoryid'),
    "orgid" BIGINT,
    "name" TEXT,
    "ownerid" BIGINT,
    "isdefault" INTEGER,
    PRIMARY KEY ("contactdirectoryid")
);

-- ContactDirEntry
CREATE SEQUENCE IF NOT EXISTS contactdirentryid;
CREATE TABLE IF NOT EXISTS "contactdirentry" (
    "contactdirentryid" BIGINT NOT NULL DEFAULT nextval('contactdirentryid'),
    "contactdirectoryid" BIGINT,
    "emailaddress" TEXT,
    "secsignid" TEXT,
    "useridid" BIGINT,
    "title" TEXT,
    "firstname" TEXT,
    "lastname" TEXT,
    "department" TEXT,
    "companyname" TEXT,
    "position" TEXT,
    "mobilephonenr" TEXT,
    "birthdate" TIMESTAMP,
    "extmerchant" TEXT,
    "extcontact" TEXT,
    PRIMARY KEY ("contactdirentryid")
);

-- ContactDirGroup
CREATE SEQUENCE IF NOT EXISTS contactdirgroupid;
CREATE TABLE IF NOT EXISTS "contactdirgroup" (
    "contactdirgroupid" BIGINT NOT NULL DEFAULT nextval('contactdirgroupid'),
    "contactdirectoryid" BIGINT,
    "name" TEXT,
    "allmustsign" TEXT,
    "datecreated" TIMESTAMP,
    "datechanged" TIMESTAMP,
    "createdby" TEXT,
    "modifiedby" TEXT,
    PRIMARY KEY ("contactdirgroupid")
);

-- ContactDirGrpEnt
CREATE TABLE IF NOT EXISTS "contactdirgrpent" (
    "contactdirgroupid" BIGINT NOT NULL,
    "contactdirentryid" BIGINT NOT NULL,
    "datecreated" TIMESTAMP,
    "createdby" TEXT,
    PRIMARY KEY ("contactdirgroupid", "contactdirentryid")
);

-- ContactDirShare
CREATE SEQUENCE IF NOT EXISTS contactdirshareid;
CREATE TABLE IF NOT EXISTS "contactdirshare" (
    "contactdirshareid" BIGINT NOT NULL DEFAULT nextval('contactdirshareid'),
    "contactdirectoryid" BIGINT,
    "sharedwithuseridid" BIGINT,
    "sharedwithorgid" BIGINT,
    "allowadd" INTEGER,
    "allowedit" INTEGER,
    "datecreated" TIMESTAMP,
    "createdby" TEXT,
    PRIMARY KEY ("contactdirshareid")
);

-- ContactRequest
CREATE SEQUENCE IF NOT EXISTS contactrequestid;
CREATE TABLE IF NOT EXISTS "contactrequest" (
    "contactrequestid" BIGINT NOT NULL DEFAULT nextval('contactrequestid'),
    "requesterorgid" BIGINT,
    "requesteruseridid" BIGINT,
    "recipientorgid" BIGINT,
    "recipientuseridid" BIGINT,
    "contactreqstatus" BIGINT,
    "hidefromrequester" INTEGER,
    "datecreated" TIMESTAMP,
    "datechanged" TIMESTAMP,
    PRIMARY KEY ("contactrequestid")
);

-- ContactShadow
CREATE TABLE IF NOT EXISTS "contactshadow" (
    "shadowcreatedby" BIGINT,
    "shadowdatecreated" TIMESTAMP,
    "shadowactiontype" INTEGER,
    "shadoworgid" BIGINT,
    "contactid" BIGINT NOT NULL,
    "personid" BIGINT,
    "orgid" BIGINT,
    "contacttypeid" BIGINT,
    "co" TEXT,
    "address1" TEXT,
    "address2" TEXT,
    "zipcode" TEXT,
    "city" TEXT,
    "telnr" TEXT,
    "countryid" BIGINT,
    "state" TEXT,
    PRIMARY KEY ("contactid")
);

-- ContactType
CREATE TABLE IF NOT EXISTS "contacttype" (
    "contacttypeid" BIGINT NOT NULL,
    "shortname" TEXT,
    "description" TEXT,
    PRIMARY KEY ("contacttypeid")
);

-- Country
CREATE TABLE IF NOT EXISTS "country" (
    "countryid" BIGINT,
    "shortname2" TEXT,
    "shortname3" TEXT,
    "name" TEXT
);

-- CountryWhoIsIP
CREATE TABLE IF NOT EXISTS "countrywhoisip" (
    "startipnum" BIGINT NOT NULL,
    "endipnum" BIGINT,
    "countryid" BIGINT,
    PRIMARY KEY ("startipnum")
);

-- DashboardConfig
CREATE TABLE IF NOT EXISTS "dashboardconfig" (
    "orgid" BIGINT NOT NULL,
    "name" TEXT NOT NULL,
    "value" TEXT,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    PRIMARY KEY ("orgid", "name")
);

-- DashbrdPosition
CREATE TABLE IF NOT EXISTS "dashbrdposition" (
    "dashbrdpositionid" INTEGER NOT NULL,
    "description" TEXT,
    PRIMARY KEY ("dashbrdpositionid")
);

-- DataDeletionHist
CREATE SEQUENCE IF NOT EXISTS datadeletionhistid;
CREATE TABLE IF NOT EXISTS "datadeletionhist" (
    "datadeletionhistid" BIGINT NOT NULL DEFAULT nextval('datadeletionhistid'),
    "orgid" BIGINT,
    "datecreated" BIGINT,
    "datadeletiontypeid" BIGINT,
    "numberofdeletedent" TEXT,
    "deletedby" TEXT,
    PRIMARY KEY ("datadeletionhistid")
);

-- DataDeletionType
CREATE SEQUENCE IF NOT EXISTS datadeletiontypeid;
CREATE TABLE IF NOT EXISTS "datadeletiontype" (
    "datadeletiontypeid" BIGINT NOT NULL DEFAULT nextval('datadeletiontypeid'),
    "description" TEXT,
    PRIMARY KEY ("datadeletiontypeid")
);

-- DataProcess
CREATE SEQUENCE IF NOT EXISTS dataprocessid;
CREATE TABLE IF NOT EXISTS "dataprocess" (
    "dataprocessid" BIGINT NOT NULL DEFAULT nextval('dataprocessid'),
    "shortname" TEXT,
    "parentid" BIGINT,
    "childnr" TEXT,
    PRIMARY KEY ("dataprocessid")
);

-- DataType
CREATE SEQUENCE IF NOT EXISTS datatypeid;
CREATE TABLE IF NOT EXISTS "datatype" (
    "datatypeid" BIGINT NOT NULL DEFAULT nextval('datatypeid'),
    "description" TEXT,
    PRIMARY KEY ("datatypeid")
);

-- DeletedSecSignId
CREATE TABLE IF NOT EXISTS "deletedsecsignid" (
    "orgid" BIGINT NOT NULL,
    "usernamehash" TEXT NOT NULL,
    "datedeleted" TIMESTAMP,
    "deletereason" TEXT,
    PRIMARY KEY ("orgid", "usernamehash")
);

-- DocChangeType
CREATE SEQUENCE IF NOT EXISTS docchangetypeid;
CREATE TABLE IF NOT EXISTS "docchangetype" (
    "docchangetypeid" BIGINT NOT NULL DEFAULT nextval('docchangetypeid'),
    "name" TEXT,
    PRIMARY KEY ("docchangetypeid")
);

-- DocClassTemplate
CREATE SEQUENCE IF NOT EXISTS docclasstemplateid;
CREATE TABLE IF NOT EXISTS "docclasstemplate" (
    "docclasstemplateid" BIGINT NOT NULL DEFAULT nextval('docclasstemplateid'),
    "organisationid" BIGINT,
    "templatename" TEXT,
    "templatetype" BIGINT,
    "document" BYTEA,
    "documentname" TEXT,
    "description" TEXT,
    "useforinvoicetool" INTEGER,
    "active" INTEGER,
    PRIMARY KEY ("docclasstemplateid")
);

-- DocClassTmpAuSgPo
CREATE TABLE IF NOT EXISTS "docclasstmpausgpo" (
    "docclasstempid" BIGINT,
    "autosigposid" BIGINT,
    "signername" TEXT,
    "signertype" TEXT,
    "signeractionid" BIGINT,
    "autosigposkeyword" TEXT
);

-- DocClassTmpSgn
CREATE TABLE IF NOT EXISTS "docclasstmpsgn" (
    "docclasstempid" BIGINT,
    "signername" TEXT,
    "signertype" TEXT,
    "signeractionid" BIGINT
);

-- DocClassType
CREATE SEQUENCE IF NOT EXISTS docclasstypeid;
CREATE TABLE IF NOT EXISTS "docclasstype" (
    "docclasstypeid" BIGINT NOT NULL DEFAULT nextval('docclasstypeid'),
    "organisationid" BIGINT,
    "typename" TEXT,
    PRIMARY KEY ("docclasstypeid")
);

-- DocStatus
CREATE TABLE IF NOT EXISTS "docstatus" (
    "portaldocumentid" BIGINT,
    "baseportaldocid" BIGINT,
    "name" TEXT,
    "contentlength" BIGINT,
    "portalfolderid" BIGINT,
    "messageid" BIGINT,
    "statuschangeby" BIGINT,
    "statuschangedate" TIMESTAMP,
    "changetypeid" BIGINT,
    "changedetail" TEXT,
    "changedelemid" BIGINT
);

-- DocStatusHstry
CREATE TABLE IF NOT EXISTS "docstatushstry" (
    "portaldocumentid" BIGINT,
    "baseportaldocid" BIGINT,
    "name" TEXT,
    "contentlength" BIGINT,
    "portalfolderid" BIGINT,
    "messageid" BIGINT,
    "statuschangeby" BIGINT,
    "statuschangedate" TIMESTAMP,
    "changetypeid" BIGINT,
    "changedetail" TEXT,
    "changedelemid" BIGINT
);

-- DocStorageType
CREATE SEQUENCE IF NOT EXISTS docstoragetypeid;
CREATE TABLE IF NOT EXISTS "docstoragetype" (
    "docstoragetypeid" BIGINT NOT NULL DEFAULT nextval('docstoragetypeid'),
    "name" TEXT,
    PRIMARY KEY ("docstoragetypeid")
);

-- DocTimestampType
CREATE SEQUENCE IF NOT EXISTS doctimestamptypeid;
CREATE TABLE IF NOT EXISTS "doctimestamptype" (
    "doctimestamptypeid" BIGINT NOT NULL DEFAULT nextval('doctimestamptypeid'),
    "description" TEXT,
    PRIMARY KEY ("doctimestamptypeid")
);

-- DocType
CREATE SEQUENCE IF NOT EXISTS doctypeid;
CREATE TABLE IF NOT EXISTS "doctype" (
    "doctypeid" BIGINT NOT NULL DEFAULT nextval('doctypeid'),
    "description" TEXT,
    PRIMARY KEY ("doctypeid")
);

-- DocTypePrompt
CREATE SEQUENCE IF NOT EXISTS doctypepromptid;
CREATE TABLE IF NOT EXISTS "doctypeprompt" (
    "doctypepromptid" BIGINT NOT NULL DEFAULT nextval('doctypepromptid'),
    "docclasstypeid" BIGINT,
    "category" TEXT,
    "rule" TEXT,
    "orgid" BIGINT,
    "active" INTEGER,
    "datecreated" TEXT,
    PRIMARY KEY ("doctypepromptid")
);

-- DocVecSigInfo
CREATE SEQUENCE IF NOT EXISTS docvecsiginfoid;
CREATE TABLE IF NOT EXISTS "docvecsiginfo" (
    "docvecsiginfoid" BIGINT NOT NULL DEFAULT nextval('docvecsiginfoid'),
    "docvectorid" BIGINT,
    "actiontypeid" BIGINT,
    "signername" TEXT,
    "signerfirstname" TEXT,
    "signerlastname" TEXT,
    "signeremail" TEXT,
    "signertype" TEXT,
    "signaturedocid" TEXT,
    "page" BIGINT,
    "sigtype" BIGINT,
    "toppos" TEXT,
    "leftpos" BIGINT,
    "width" BIGINT,
    "height" BIGINT,
    "autosigposid" BIGINT,
    "docname" TEXT,
    "datecreated" BIGINT,
    "active" INTEGER,
    PRIMARY KEY ("docvecsiginfoid")
);

-- EidConfig
CREATE TABLE IF NOT EXISTS "eidconfig" (
    "orgid" BIGINT NOT NULL,
    "configtypeselect" BIGINT,
    "reqsigningprivkey" BYTEA,
    "respdecrypprivkey" BYTEA,
    "samlreqreceiverurl" TEXT,
    "issuerurl" TEXT,
    "oidcendpoint" TEXT,
    "oidcclientid" TEXT,
    "oidcclientsecret" TEXT,
    "oidcissuerurl" TEXT,
    PRIMARY KEY ("orgid")
);

-- EidConfigType
CREATE SEQUENCE IF NOT EXISTS eidconfigtypeid;
CREATE TABLE IF NOT EXISTS "eidconfigtype" (
    "eidconfigtypeid" BIGINT NOT NULL DEFAULT nextval('eidconfigtypeid'),
    "description" TEXT,
    PRIMARY KEY ("eidconfigtypeid")
);

-- Email
CREATE SEQUENCE IF NOT EXISTS emailid;
CREATE TABLE IF NOT EXISTS "email" (
    "emailid" BIGINT NOT NULL DEFAULT nextval('emailid'),
    "rootbodypart" BYTEA,
    "header" BYTEA,
    "mailfrom" TEXT,
    "subject" TEXT,
    "signed" INTEGER,
    "signconditionid" BIGINT,
    "signaturemode" INTEGER,
    "encryptconditionid" BIGINT,
    "datecreated" TIMESTAMP,
    "failurecount" INTEGER,
    "lastfailure" TEXT,
    "emailinboxid" BIGINT,
    "orgid" BIGINT,
    PRIMARY KEY ("emailid")
);

-- EmailEncrCon
CREATE SEQUENCE IF NOT EXISTS emailencrconid;
CREATE TABLE IF NOT EXISTS "emailencrcon" (
    "emailencrconid" BIGINT NOT NULL DEFAULT nextval('emailencrconid'),
    "description" TEXT,
    "conditionindex" INTEGER,
    "datecreated" TIMESTAMP,
    "orgid" BIGINT,
    "encryptionmode" INTEGER,
    "createdby" TEXT,
    PRIMARY KEY ("emailencrconid")
);

-- EmailEncrConHist
CREATE SEQUENCE IF NOT EXISTS emailencrconhistid;
CREATE TABLE IF NOT EXISTS "emailencrconhist" (
    "emailencrconhistid" BIGINT NOT NULL DEFAULT nextval('emailencrconhistid'),
    "emailencrconid" BIGINT,
    "description" TEXT,
    "conditionindex" INTEGER,
    "datechanged" TIMESTAMP,
    "datecreated" TIMESTAMP,
    "orgid" BIGINT,
    "createdby" TEXT,
    PRIMARY KEY ("emailencrconhistid")
);

-- EMailGroup
CREATE SEQUENCE IF NOT EXISTS emailgroupid;
CREATE TABLE IF NOT EXISTS "emailgroup" (
    "emailgroupid" BIGINT NOT NULL DEFAULT nextval('emailgroupid'),
    "orgid" BIGINT,
    "emailgrouptypeid" BIGINT,
    "shortname" TEXT,
    "name" TEXT,
    "description" TEXT,
    "defaultemailgroup" INTEGER,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    "themechanged" INTEGER,
    "senderaddress" TEXT,
    "sendersms" TEXT,
    "salutationid" BIGINT,
    "closingid" BIGINT,
    "dwnldlinkphraseid" BIGINT,
    "dwnldlinklabelid" BIGINT,
    "mailattchphraseid" BIGINT,
    "prevsgnrphraseid" BIGINT,
    "nextsgnrphraseid" BIGINT,
    "supportphraseid" BIGINT,
    "supportlinkid" BIGINT,
    "supportlinklablid" BIGINT,
    "supportemailid" BIGINT,
    "supportemaillablid" BIGINT,
    "supportphonenrid" BIGINT,
    "showsummary" INTEGER,
    "emaillogoid" BIGINT,
    "emaillogoalignm" BIGINT,
    "emaillogoposition" BIGINT,
    "emailfontid" BIGINT,
    "textalign" TEXT,
    "textalignfooter" TEXT,
    "textalignsummary" TEXT,
    "fontsize" INTEGER,
    "fontsizefooter" INTEGER,
    "fontsizesummary" INTEGER,
    "fontcolor" TEXT,
    "fontcolorlinks" TEXT,
    "fontcolorfooter" TEXT,
    "fontcolorsummary" TEXT,
    "bgcolor" TEXT,
    "summarybgcolor" TEXT,
    "addreceivername" INTEGER,
    PRIMARY KEY ("emailgroupid")
);

-- EMailGroupType
CREATE TABLE IF NOT EXISTS "emailgrouptype" (
    "emailgrouptypeid" BIGINT,
    "shortname" TEXT,
    "description" TEXT
);

-- EMailGroupUserGrps
CREATE TABLE IF NOT EXISTS "emailgroupusergrps" (
    "emailgroupid" BIGINT NOT NULL,
    "genericusergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("emailgroupid", "genericusergroupid")
);

-- EmailInbox
CREATE SEQUENCE IF NOT EXISTS emailinboxid;
CREATE TABLE IF NOT EXISTS "emailinbox" (
    "emailinboxid" BIGINT NOT NULL DEFAULT nextval('emailinboxid'),
    "emailaddress" TEXT,
    PRIMARY KEY ("emailinboxid")
);

-- EmailPart
CREATE SEQUENCE IF NOT EXISTS emailpartid;
CREATE TABLE IF NOT EXISTS "emailpart" (
    "emailpartid" BIGINT NOT NULL DEFAULT nextval('emailpartid'),
    "emailid" BIGINT,
    "tobesigned" BYTEA,
    "tbsfilename" TEXT,
    "signature" BYTEA,
    "timestamp" TEXT,
    PRIMARY KEY ("emailpartid")
);

-- EMailPattern
CREATE SEQUENCE IF NOT EXISTS emailpatternid;
CREATE TABLE IF NOT EXISTS "emailpattern" (
    "emailpatternid" BIGINT NOT NULL DEFAULT nextval('emailpatternid'),
    "orgid" BIGINT,
    "emailpttrntypeid" INTEGER,
    "emailgroupid" BIGINT,
    "languageid" BIGINT,
    "modified" INTEGER,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    "description" TEXT,
    "subject" TEXT,
    "emailbody" BYTEA,
    "oldformat" INTEGER,
    PRIMARY KEY ("emailpatternid")
);

-- EMailPttrnType
CREATE TABLE IF NOT EXISTS "emailpttrntype" (
    "emailpttrntypeid" INTEGER NOT NULL,
    "shortname" TEXT,
    "description" TEXT,
    "sms" TEXT,
    PRIMARY KEY ("emailpttrntypeid")
);

-- EmailRecipient
CREATE TABLE IF NOT EXISTS "emailrecipient" (
    "emailid" BIGINT NOT NULL,
    "recipient" TEXT NOT NULL,
    PRIMARY KEY ("emailid", "recipient")
);

-- EmailSignCon
CREATE SEQUENCE IF NOT EXISTS emailsignconid;
CREATE TABLE IF NOT EXISTS "emailsigncon" (
    "emailsignconid" BIGINT NOT NULL DEFAULT nextval('emailsignconid'),
    "description" TEXT,
    "conditionindex" INTEGER,
    "signaturemode" INTEGER,
    "datecreated" TIMESTAMP,
    "orgid" BIGINT,
    "createdby" TEXT,
    "pdffilenamesuffix" TEXT,
    "filenamesuffix" TEXT,
    "smimefilename" TEXT,
    PRIMARY KEY ("emailsignconid")
);

-- EmailSignConHist
CREATE SEQUENCE IF NOT EXISTS emailsignconhistid;
CREATE TABLE IF NOT EXISTS "emailsignconhist" (
    "emailsignconhistid" BIGINT NOT NULL DEFAULT nextval('emailsignconhistid'),
    "emailsignconid" BIGINT,
    "description" TEXT,
    "conditionindex" INTEGER,
    "signaturemode" INTEGER,
    "datechanged" TIMESTAMP,
    "datecreated" TIMESTAMP,
    "orgid" BIGINT,
    "createdby" TEXT,
    "pdffilenamesuffix" TEXT,
    "filenamesuffix" TEXT,
    "smimefilename" TEXT,
    PRIMARY KEY ("emailsignconhistid")
);

-- EmailSignUserId
CREATE TABLE IF NOT EXISTS "emailsignuserid" (
    "fromaddress" TEXT,
    "signuseridid" BIGINT
);

-- EMailValPattern
CREATE SEQUENCE IF NOT EXISTS emailvalpatternid;
CREATE TABLE IF NOT EXISTS "emailvalpattern" (
    "emailvalpatternid" BIGINT NOT NULL DEFAULT nextval('emailvalpatternid'),
    "orgid" BIGINT,
    "name" TEXT,
    "description" TEXT,
    "defaultvalpattern" INTEGER,
    PRIMARY KEY ("emailvalpatternid")
);

-- EvidRecCache
CREATE SEQUENCE IF NOT EXISTS evidreccacheid;
CREATE TABLE IF NOT EXISTS "evidreccache" (
    "evidreccacheid" BIGINT NOT NULL DEFAULT nextval('evidreccacheid'),
    "evidencerecord" BYTEA,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("evidreccacheid")
);

-- ExtAppUser
CREATE TABLE IF NOT EXISTS "extappuser" (
    "useridid" BIGINT NOT NULL,
    "extuserattribute" TEXT NOT NULL,
    "extldapdirid" BIGINT,
    "oidcidentityprovid" BIGINT,
    PRIMARY KEY ("useridid", "extuserattribute")
);

-- ExtLdapAutoGroup
CREATE TABLE IF NOT EXISTS "extldapautogroup" (
    "extldapdirid" BIGINT NOT NULL,
    "genericusergroupid" BIGINT NOT NULL,
    "orgid" BIGINT NOT NULL,
    PRIMARY KEY ("extldapdirid", "genericusergroupid", "orgid")
);

-- FolderChangeType
CREATE SEQUENCE IF NOT EXISTS folderchangetypeid;
CREATE TABLE IF NOT EXISTS "folderchangetype" (
    "folderchangetypeid" BIGINT NOT NULL DEFAULT nextval('folderchangetypeid'),
    "name" TEXT,
    PRIMARY KEY ("folderchangetypeid")
);

-- FolderStatus
CREATE TABLE IF NOT EXISTS "folderstatus" (
    "portalfolderid" BIGINT,
    "parentfolderid" BIGINT,
    "name" TEXT,
    "statuschangeby" BIGINT,
    "statuschangedate" TIMESTAMP,
    "changedelemid" BIGINT,
    "changetypeid" BIGINT,
    "changedetail" TEXT
);

-- FolderStatusHstry
CREATE TABLE IF NOT EXISTS "folderstatushstry" (
    "portalfolderid" BIGINT,
    "parentfolderid" BIGINT,
    "name" TEXT,
    "statuschangeby" BIGINT,
    "statuschangedate" TIMESTAMP,
    "changedelemid" BIGINT,
    "changetypeid" BIGINT,
    "changedetail" TEXT
);

-- FormHistory
CREATE SEQUENCE IF NOT EXISTS formhistoryid;
CREATE TABLE IF NOT EXISTS "formhistory" (
    "formhistoryid" BIGINT NOT NULL DEFAULT nextval('formhistoryid'),
    "workflowhistoryid" BIGINT,
    "formstatusid" BIGINT,
    "formfieldname" TEXT,
    "fieldvaluebefore" TEXT,
    "fieldvalueafter" TEXT,
    "formid" BIGINT,
    PRIMARY KEY ("formhistoryid")
);

-- FormStatus
CREATE TABLE IF NOT EXISTS "formstatus" (
    "formstatusid" BIGINT NOT NULL,
    "description" TEXT,
    PRIMARY KEY ("formstatusid")
);

-- GlobalFolderConf
CREATE TABLE IF NOT EXISTS "globalfolderconf" (
    "globalfolderid" BIGINT NOT NULL,
    "name" TEXT,
    "description" TEXT,
    "orgid" BIGINT,
    "datecreated" TIMESTAMP,
    "createdby" BIGINT,
    "datechanged" TIMESTAMP,
    "modifiedby" BIGINT,
    "canread" TEXT,
    "canwrite" TEXT,
    "candelete" TEXT,
    "canupload" TEXT,
    "candownload" TEXT,
    PRIMARY KEY ("globalfolderid")
);

-- GlobalFolderGrps
CREATE TABLE IF NOT EXISTS "globalfoldergrps" (
    "globalfolderid" BIGINT NOT NULL,
    "genericusergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("globalfolderid", "genericusergroupid")
);

-- HashCount
CREATE TABLE IF NOT EXISTS "hashcount" (
    "sigdochashtypeid" BIGINT NOT NULL,
    "datereset" TIMESTAMP NOT NULL,
    "counter" INTEGER,
    "licenceid" BIGINT,
    PRIMARY KEY ("sigdochashtypeid", "datereset")
);

-- LabelType
CREATE TABLE IF NOT EXISTS "labeltype" (
    "labeltypeid" BIGINT NOT NULL,
    "name" TEXT,
    PRIMARY KEY ("labeltypeid")
);

-- LlmModelType
CREATE TABLE IF NOT EXISTS "llmmodeltype" (
    "llmmodeltypeid" BIGINT,
    "description" TEXT
);

-- LlmProvider
CREATE SEQUENCE IF NOT EXISTS llmproviderid;
CREATE TABLE IF NOT EXISTS "llmprovider" (
    "llmproviderid" BIGINT NOT NULL DEFAULT nextval('llmproviderid'),
    "orgid" BIGINT,
    "model" TEXT,
    "baseurl" TEXT,
    "apitoken" TEXT,
    "timeout" INTEGER,
    "modeltype" INTEGER,
    "alwsnglasstntmsg" TEXT,
    "consectoolcalls" TEXT,
    PRIMARY KEY ("llmproviderid")
);

-- LlmTool
CREATE SEQUENCE IF NOT EXISTS llmtoolid;
CREATE TABLE IF NOT EXISTS "llmtool" (
    "llmtoolid" BIGINT NOT NULL DEFAULT nextval('llmtoolid'),
    "orgid" BIGINT,
    "name" TEXT,
    "tooldescription" BYTEA,
    PRIMARY KEY ("llmtoolid")
);

-- Message
CREATE SEQUENCE IF NOT EXISTS messageid;
CREATE TABLE IF NOT EXISTS "message" (
    "messageid" BIGINT NOT NULL DEFAULT nextval('messageid'),
    "orgid" BIGINT,
    "datecreated" TIMESTAMP,
    "sender" BIGINT,
    "subject" TEXT,
    "messagebody" BYTEA,
    "portalfolderid" BIGINT,
    "chatid" BIGINT,
    "senderchatbot" BIGINT,
    "inreplytomsgid" BIGINT,
    "fwdfromtomsgid" BIGINT,
    "quotefromtomsgid" BIGINT,
    "quote" BYTEA,
    "labeltypeid" BIGINT,
    "msgstoragetypeid" BIGINT,
    "datedeleted" TIMESTAMP,
    PRIMARY KEY ("messageid")
);

-- MessageFlags
CREATE TABLE IF NOT EXISTS "messageflags" (
    "messageid" BIGINT NOT NULL,
    "useridid" BIGINT NOT NULL,
    "isread" INTEGER,
    "ismarked" INTEGER,
    "labeltypeid" INTEGER,
    PRIMARY KEY ("messageid", "useridid")
);

-- MessageReceiver
CREATE SEQUENCE IF NOT EXISTS messagereceiverid;
CREATE TABLE IF NOT EXISTS "messagereceiver" (
    "messagereceiverid" BIGINT NOT NULL DEFAULT nextval('messagereceiverid'),
    "messageid" BIGINT,
    "useridid" BIGINT,
    "receivertypeid" BIGINT,
    "chatbotid" BIGINT,
    PRIMARY KEY ("messagereceiverid")
);

-- MtDtInputLocType
CREATE TABLE IF NOT EXISTS "mtdtinputloctype" (
    "mtdtinputloctypeid" BIGINT NOT NULL,
    "inputlocation" TEXT,
    PRIMARY KEY ("mtdtinputloctypeid")
);

-- OrgProcessAccess
CREATE TABLE IF NOT EXISTS "orgprocessaccess" (
    "dataprocessid" BIGINT NOT NULL,
    "usergroupid" BIGINT NOT NULL,
    "includechildren" INTEGER,
    "orgid" BIGINT,
    "name" TEXT,
    PRIMARY KEY ("dataprocessid", "usergroupid")
);

-- PermalinkConf
CREATE SEQUENCE IF NOT EXISTS permalinkconfid;
CREATE TABLE IF NOT EXISTS "permalinkconf" (
    "permalinkconfid" BIGINT NOT NULL DEFAULT nextval('permalinkconfid'),
    "permalink" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("permalinkconfid")
);

-- PermalinkConfItem
CREATE TABLE IF NOT EXISTS "permalinkconfitem" (
    "permalinkconfid" BIGINT NOT NULL,
    "columnname" TEXT NOT NULL,
    "columnindex" TEXT,
    "columnalias" TEXT,
    "mandatorycolumn" TEXT,
    PRIMARY KEY ("permalinkconfid", "columnname")
);

-- PflDwnldHistory
CREATE SEQUENCE IF NOT EXISTS pfldwnldhistoryid;
CREATE TABLE IF NOT EXISTS "pfldwnldhistory" (
    "pfldwnldhistoryid" BIGINT NOT NULL DEFAULT nextval('pfldwnldhistoryid'),
    "datedownloaded" TIMESTAMP,
    "secsignid" TEXT,
    "emailaddress" TEXT,
    "apiusername" TEXT,
    "documenttype" INTEGER,
    "documentname" TEXT,
    "portfolioid" BIGINT,
    "wflportfoliostepid" BIGINT,
    PRIMARY KEY ("pfldwnldhistoryid")
);

-- PortalConfig
CREATE TABLE IF NOT EXISTS "portalconfig" (
    "orgid" BIGINT NOT NULL,
    "name" TEXT NOT NULL,
    "value" TEXT,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    PRIMARY KEY ("orgid", "name")
);

-- PortalDocument
CREATE SEQUENCE IF NOT EXISTS portaldocumentid;
CREATE TABLE IF NOT EXISTS "portaldocument" (
    "portaldocumentid" BIGINT NOT NULL DEFAULT nextval('portaldocumentid'),
    "orgid" BIGINT,
    "name" TEXT,
    "description" TEXT,
    "portalfolderid" BIGINT,
    "messageid" BIGINT,
    "datecreated" TIMESTAMP,
    "createdby" BIGINT,
    "datechanged" TIMESTAMP,
    "modifiedby" BIGINT,
    "datedeleted" TIMESTAMP,
    "deleted" INTEGER,
    "docstoragetypeid" BIGINT,
    "document" BYTEA,
    "contentlength" BIGINT,
    "labeltypeid" INTEGER,
    "baseportaldocid" BIGINT,
    PRIMARY KEY ("portaldocumentid")
);

-- PortalFolder
CREATE SEQUENCE IF NOT EXISTS portalfolderid;
CREATE TABLE IF NOT EXISTS "portalfolder" (
    "portalfolderid" BIGINT NOT NULL DEFAULT nextval('portalfolderid'),
    "name" TEXT,
    "description" TEXT,
    "orgid" BIGINT,
    "owner" BIGINT,
    "parentfolderid" BIGINT,
    "datecreated" TIMESTAMP,
    "createdby" BIGINT,
    "datechanged" TIMESTAMP,
    "modifiedby" BIGINT,
    "globalfolder" INTEGER,
    "datedeleted" TIMESTAMP,
    "deleted" INTEGER,
    "sorttypeid" BIGINT,
    "sortordertypeid" BIGINT,
    "labeltypeid" INTEGER,
    "attribute" TEXT,
    "restricted" INTEGER DEFAULT 0,
    "foldertype" BIGINT,
    "accesslevel" BIGINT,
    "version" INTEGER,
    PRIMARY KEY ("portalfolderid")
);

-- PortalNote
CREATE SEQUENCE IF NOT EXISTS portalnoteid;
CREATE TABLE IF NOT EXISTS "portalnote" (
    "portalnoteid" BIGINT NOT NULL DEFAULT nextval('portalnoteid'),
    "notecontent" BYTEA,
    "portaldocumentid" BIGINT,
    "portalfolderid" BIGINT,
    "datecreated" TIMESTAMP,
    "createdby" BIGINT,
    "datechanged" TIMESTAMP,
    "modifiedby" BIGINT,
    PRIMARY KEY ("portalnoteid")
);

-- PortalNoteFlags
CREATE TABLE IF NOT EXISTS "portalnoteflags" (
    "portalnoteid" BIGINT NOT NULL,
    "useridid" BIGINT NOT NULL,
    "isread" INTEGER,
    "ismarked" INTEGER,
    PRIMARY KEY ("portalnoteid", "useridid")
);

-- PortlDocMetadata
CREATE TABLE IF NOT EXISTS "portldocmetadata" (
    "orgid" BIGINT NOT NULL,
    "portaldocumentid" BIGINT NOT NULL,
    "name" TEXT NOT NULL,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    "value" TEXT,
    "note" TEXT,
    PRIMARY KEY ("orgid", "portaldocumentid", "name")
);

-- PortlFldrMetadata
CREATE TABLE IF NOT EXISTS "portlfldrmetadata" (
    "orgid" BIGINT NOT NULL,
    "portalfolderid" BIGINT NOT NULL,
    "name" TEXT NOT NULL,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    "value" TEXT,
    "note" TEXT,
    PRIMARY KEY ("orgid", "portalfolderid", "name")
);

-- PrmptRespMessage
CREATE TABLE IF NOT EXISTS "prmptrespmessage" (
    "promptid" BIGINT NOT NULL,
    "messageindex" BIGINT NOT NULL,
    "promptroletypeid" INTEGER,
    "content" BYTEA,
    "finishreason" TEXT,
    "refusal" TEXT,
    "toolname" TEXT,
    "toolarguments" BYTEA,
    PRIMARY KEY ("promptid", "messageindex")
);

-- ProcessAccess
CREATE TABLE IF NOT EXISTS "processaccess" (
    "dataprocessid" BIGINT,
    "usergroupid" BIGINT,
    "includechildren" INTEGER
);

-- Prompt
CREATE SEQUENCE IF NOT EXISTS promptid;
CREATE TABLE IF NOT EXISTS "prompt" (
    "promptid" BIGINT NOT NULL DEFAULT nextval('promptid'),
    "orgid" BIGINT,
    "useridid" BIGINT,
    "llmproviderid" BIGINT,
    "temperature" INTEGER,
    "stream" INTEGER,
    "toolchoice" TEXT,
    "datecreated" BIGINT,
    "chatmessageid" BIGINT,
    PRIMARY KEY ("promptid")
);

-- PromptMessage
CREATE TABLE IF NOT EXISTS "promptmessage" (
    "promptid" BIGINT NOT NULL,
    "messageindex" BIGINT NOT NULL,
    "content" BYTEA,
    "promptroletypeid" INTEGER,
    "toolname" TEXT,
    "toolarguments" BYTEA,
    PRIMARY KEY ("promptid", "messageindex")
);

-- PromptResponse
CREATE TABLE IF NOT EXISTS "promptresponse" (
    "promptid" BIGINT NOT NULL,
    "rawresponse" BYTEA,
    "datecreated" TIMESTAMP,
    "requesttokens" TEXT,
    "responsetokens" TEXT,
    "responsetime" TEXT,
    PRIMARY KEY ("promptid")
);

-- PromptRoleType
CREATE TABLE IF NOT EXISTS "promptroletype" (
    "promptroletypeid" BIGINT,
    "description" TEXT
);

-- ReceiverType
CREATE SEQUENCE IF NOT EXISTS receivertypeid;
CREATE TABLE IF NOT EXISTS "receivertype" (
    "receivertypeid" BIGINT NOT NULL DEFAULT nextval('receivertypeid'),
    "name" TEXT,
    PRIMARY KEY ("receivertypeid")
);

-- SamlServiceProv
CREATE SEQUENCE IF NOT EXISTS samlserviceprovid;
CREATE TABLE IF NOT EXISTS "samlserviceprov" (
    "samlserviceprovid" BIGINT NOT NULL DEFAULT nextval('samlserviceprovid'),
    "orgid" BIGINT,
    "name" TEXT,
    "issuer" TEXT,
    "assertconsumerurl" TEXT,
    "relaystateidpinit" TEXT,
    "nameidformatid" BIGINT,
    "nameidsrcattrname" TEXT,
    "audiencerestrict" TEXT,
    "authncontextclsref" TEXT,
    "signunitid" BIGINT,
    "logindescription" TEXT,
    "loginlogo" BYTEA,
    PRIMARY KEY ("samlserviceprovid")
);

-- SealConfig
CREATE SEQUENCE IF NOT EXISTS sealconfigid;
CREATE TABLE IF NOT EXISTS "sealconfig" (
    "sealconfigid" BIGINT NOT NULL DEFAULT nextval('sealconfigid'),
    "orgid" BIGINT,
    "shortname" TEXT,
    "description" TEXT,
    "sigcertuseridid" BIGINT,
    "remotesigprovid" BIGINT,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    PRIMARY KEY ("sealconfigid")
);

-- SecSignID
CREATE SEQUENCE IF NOT EXISTS secsignidid;
CREATE TABLE IF NOT EXISTS "secsignid" (
    "secsignidid" BIGINT NOT NULL DEFAULT nextval('secsignidid'),
    "username" TEXT,
    "datecreated" TIMESTAMP,
    "prioritycode" TEXT,
    "useridid" BIGINT,
    "password" TEXT,
    "salt" TEXT,
    "resetpassword" INTEGER,
    "totpsecret" TEXT,
    "totpclockdrift" BIGINT,
    "logintypeid" INTEGER,
    "istestaccount" INTEGER,
    "istempaccount" INTEGER,
    "importedfrom" TEXT,
    "freezecount" INTEGER,
    "lastfreezedate" TIMESTAMP,
    "passiconindex" INTEGER,
    "frozeniconindex" INTEGER,
    "cancelcount" INTEGER,
    "lastcanceldate" TIMESTAMP,
    "userorigintypeid" BIGINT,
    "userorigindetail" TEXT,
    "restorecode" TEXT,
    "resetrestorecode" TEXT,
    "ephemrlrestorecode" TEXT,
    "restoretransactid" TEXT,
    "restorestartdate" TIMESTAMP,
    "restoreexpiredate" TIMESTAMP,
    "pwddatechanged" TIMESTAMP,
    "orgid" BIGINT,
    "dltgraceperioddate" TIMESTAMP,
    "dltgraceperioddura" BIGINT,
    "tosversion" BIGINT,
    "tosdate" TEXT,
    PRIMARY KEY ("secsignidid")
);

-- SecSignIdDelType
CREATE SEQUENCE IF NOT EXISTS secsigniddeltypeid;
CREATE TABLE IF NOT EXISTS "secsigniddeltype" (
    "secsigniddeltypeid" BIGINT NOT NULL DEFAULT nextval('secsigniddeltypeid'),
    "description" TEXT,
    PRIMARY KEY ("secsigniddeltypeid")
);

-- SecSignIDShadow
CREATE SEQUENCE IF NOT EXISTS secsignidshadowid;
CREATE TABLE IF NOT EXISTS "secsignidshadow" (
    "secsignidid" BIGINT NOT NULL,
    "shadowactiontype" INTEGER,
    "shadowcreatedby" BIGINT,
    "shadowdatecreated" TIMESTAMP,
    "newusername" TEXT,
    "username" TEXT,
    "datecreated" TIMESTAMP,
    "prioritycode" TEXT,
    "useridid" BIGINT,
    "password" TEXT,
    "salt" TEXT,
    "resetpassword" INTEGER,
    "totpsecret" TEXT,
    "totpclockdrift" BIGINT,
    "logintypeid" INTEGER,
    "istestaccount" INTEGER,
    "istempaccount" INTEGER,
    "importedfrom" TEXT,
    "freezecount" INTEGER,
    "lastfreezedate" TIMESTAMP,
    "passiconindex" INTEGER,
    "frozeniconindex" INTEGER,
    "cancelcount" INTEGER,
    "lastcanceldate" TIMESTAMP,
    "userorigintypeid" BIGINT,
    "userorigindetail" TEXT,
    "restorecode" TEXT,
    "resetrestorecode" TEXT,
    "ephemrlrestorecode" TEXT,
    "restoretransactid" TEXT,
    "restorestartdate" TIMESTAMP,
    "restoreexpiredate" TIMESTAMP,
    "pwddatechanged" TIMESTAMP,
    "orgid" BIGINT,
    "dltgraceperioddate" TIMESTAMP,
    "dltgraceperioddura" BIGINT,
    "tosversion" BIGINT,
    "tosdate" TEXT,
    PRIMARY KEY ("secsignidid")
);

-- SecSignIDUse
CREATE SEQUENCE IF NOT EXISTS secsigniduseid;
CREATE TABLE IF NOT EXISTS "secsigniduse" (
    "secsigniduseid" BIGINT NOT NULL DEFAULT nextval('secsigniduseid'),
    "secsignidid" BIGINT,
    "datecreated" TIMESTAMP,
    "secsignidusetypeid" BIGINT,
    "serviceipaddr" TEXT,
    "servicestatedaddr" TEXT,
    "servicetype" TEXT,
    "pluginname" TEXT,
    "mobileipaddr" TEXT,
    "browseripaddr" TEXT,
    "browseruseragent" TEXT,
    "authsessionid" BIGINT,
    "pinuseridid" BIGINT,
    "deviceindex" BIGINT,
    "asn1messagetypeid" BIGINT,
    PRIMARY KEY ("secsigniduseid")
);

-- SecSignIDUseType
CREATE SEQUENCE IF NOT EXISTS secsignidusetypeid;
CREATE TABLE IF NOT EXISTS "secsignidusetype" (
    "secsignidusetypeid" BIGINT NOT NULL DEFAULT nextval('secsignidusetypeid'),
    "description" TEXT,
    "saveactive" INTEGER,
    PRIMARY KEY ("secsignidusetypeid")
);

-- SharedAccess
CREATE SEQUENCE IF NOT EXISTS sharedaccessid;
CREATE TABLE IF NOT EXISTS "sharedaccess" (
    "sharedaccessid" BIGINT NOT NULL DEFAULT nextval('sharedaccessid'),
    "createdby" BIGINT,
    "datecreated" TIMESTAMP,
    "orgid" BIGINT,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    "portalfolderid" BIGINT,
    "portaldocumentid" BIGINT,
    "useridid" BIGINT,
    "genericusergroupid" BIGINT,
    "externaluser" TEXT,
    "link" TEXT,
    "secret" TEXT,
    "accesstypeid" INTEGER,
    "passwordhash" TEXT,
    "canread" INTEGER,
    "canwrite" INTEGER,
    "candelete" INTEGER,
    "canupload" INTEGER,
    "candownload" INTEGER,
    "caninvite" INTEGER,
    "retentionperiod" INTEGER,
    "expirydate" TIMESTAMP,
    "accessorfirstname" TEXT,
    "accessorlastname" TEXT,
    "accessortitle" TEXT,
    "accessorcompany" TEXT,
    "emailaddress" TEXT,
    "mobilephonenr" TEXT,
    PRIMARY KEY ("sharedaccessid")
);

-- SharedAccessState
CREATE TABLE IF NOT EXISTS "sharedaccessstate" (
    "sharedaccessid" BIGINT,
    "useridid" BIGINT,
    "externaluser" TEXT,
    "datecreated" TIMESTAMP,
    "accepted" INTEGER
);

-- SigContextType
CREATE SEQUENCE IF NOT EXISTS sigcontexttypeid;
CREATE TABLE IF NOT EXISTS "sigcontexttype" (
    "sigcontexttypeid" BIGINT NOT NULL DEFAULT nextval('sigcontexttypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("sigcontexttypeid")
);

-- SignConfig
CREATE SEQUENCE IF NOT EXISTS signconfigid;
CREATE TABLE IF NOT EXISTS "signconfig" (
    "signconfigid" BIGINT NOT NULL DEFAULT nextval('signconfigid'),
    "orgid" BIGINT,
    "shortname" TEXT,
    "description" TEXT,
    "sigcertuseridid" BIGINT,
    "remotesigprovid" BIGINT,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    PRIMARY KEY ("signconfigid")
);

-- SignUpInvite
CREATE SEQUENCE IF NOT EXISTS signupinviteid;
CREATE TABLE IF NOT EXISTS "signupinvite" (
    "signupinviteid" BIGINT NOT NULL DEFAULT nextval('signupinviteid'),
    "orgid" BIGINT,
    "otp" TEXT,
    "emailaddress" TEXT,
    "useridid" BIGINT,
    "signupinvitestate" TEXT,
    "datecreated" TIMESTAMP,
    "datechanged" TIMESTAMP,
    "createdby" BIGINT,
    "signupconfid" BIGINT,
    "title" TEXT,
    "givenname" TEXT,
    "lastname" TEXT,
    PRIMARY KEY ("signupinviteid")
);

-- SoftSignUserGrp
CREATE SEQUENCE IF NOT EXISTS softsignusergrpid;
CREATE TABLE IF NOT EXISTS "softsignusergrp" (
    "softsignusergrpid" BIGINT NOT NULL DEFAULT nextval('softsignusergrpid'),
    "softsignunitid" BIGINT,
    "usergroupid" BIGINT,
    "main" INTEGER,
    PRIMARY KEY ("softsignusergrpid")
);

-- SortOrderType
CREATE TABLE IF NOT EXISTS "sortordertype" (
    "sortordertypeid" BIGINT NOT NULL,
    "name" TEXT,
    PRIMARY KEY ("sortordertypeid")
);

-- SortType
CREATE TABLE IF NOT EXISTS "sorttype" (
    "sorttypeid" BIGINT NOT NULL,
    "name" TEXT,
    PRIMARY KEY ("sorttypeid")
);

-- StripeConfig
CREATE TABLE IF NOT EXISTS "stripeconfig" (
    "orgid" BIGINT NOT NULL,
    "liveenv" INTEGER,
    "stripeapikeytest" TEXT,
    "stripeapikeylive" TEXT,
    "webhookkeytest" TEXT,
    "webhookkeylive" TEXT,
    "usercontenabled" INTEGER,
    "invoiceenabled" INTEGER,
    PRIMARY KEY ("orgid")
);

-- StripeSub
CREATE SEQUENCE IF NOT EXISTS stripesubid;
CREATE TABLE IF NOT EXISTS "stripesub" (
    "stripesubid" BIGINT NOT NULL DEFAULT nextval('stripesubid'),
    "orgid" BIGINT,
    "datecreated" TIMESTAMP,
    "stripetaid" BIGINT,
    "subscriptionid" TEXT,
    "useridid" BIGINT,
    "username" TEXT,
    "status" TEXT,
    "currentperiodstart" TIMESTAMP,
    "currentperiodend" TIMESTAMP,
    "cancelatperiodend" INTEGER,
    "pricecurrency" TEXT,
    "priceamount" BIGINT,
    "cardbrand" TEXT,
    "cardlast4" TEXT,
    "cardfingerprint" TEXT,
    "paymenttype" TEXT,
    PRIMARY KEY ("stripesubid")
);

-- StripeSubUsrType
CREATE TABLE IF NOT EXISTS "stripesubusrtype" (
    "cntngntusertypeid" BIGINT NOT NULL,
    "stripesubid" BIGINT NOT NULL,
    "count" INTEGER,
    PRIMARY KEY ("cntngntusertypeid", "stripesubid")
);

-- StripeTA
CREATE SEQUENCE IF NOT EXISTS stripetaid;
CREATE TABLE IF NOT EXISTS "stripeta" (
    "stripetaid" BIGINT NOT NULL DEFAULT nextval('stripetaid'),
    "orgid" BIGINT,
    "datecreated" TIMESTAMP,
    "checkoutsessionid" TEXT,
    "useridid" BIGINT,
    "username" TEXT,
    "paymentstatus" TEXT,
    "fulfilled" INTEGER,
    "datefulfilled" TIMESTAMP,
    "paymenttype" BIGINT,
    "liveenv" INTEGER,
    "checkoutstatus" TEXT,
    "paymentintentid" TEXT,
    "paymentintstatus" TEXT,
    "paymentmethodused" TEXT,
    "customeremail" TEXT,
    "customername" TEXT,
    "customerphone" TEXT,
    "customercity" TEXT,
    "customercountry" TEXT,
    "customeraddrline1" TEXT,
    "customeraddrline2" TEXT,
    "customerpostalcode" TEXT,
    "customerstate" TEXT,
    PRIMARY KEY ("stripetaid")
);

-- StripeTACntngnt
CREATE SEQUENCE IF NOT EXISTS stripetacntngntid;
CREATE TABLE IF NOT EXISTS "stripetacntngnt" (
    "stripetacntngntid" BIGINT NOT NULL DEFAULT nextval('stripetacntngntid'),
    "orgid" BIGINT,
    "titlegerman" TEXT,
    "titleenglish" TEXT,
    "stripetaid" BIGINT,
    "pricecurrency" TEXT,
    "priceamount" BIGINT,
    "name" TEXT,
    "simplesig" INTEGER,
    "advancedsig" INTEGER,
    "advancedseal" INTEGER,
    "qualifiedsealid" BIGINT,
    "qualifiedsig" INTEGER,
    "qualifiedseal" INTEGER,
    "simplermtsig" INTEGER,
    "advancedrmtsig" INTEGER,
    "qualifiedrmtsig" INTEGER,
    "qualifiedrmtseal" INTEGER,
    "identification" INTEGER,
    "fulfilledtouser" INTEGER,
    "sms" INTEGER,
    "ulsimplesig" INTEGER,
    "uladvancedsig" INTEGER,
    "uladvancedseal" INTEGER,
    "ulqualifiedsealid" INTEGER,
    "ulqualifiedsig" INTEGER,
    "ulqualifiedseal" INTEGER,
    "ulsimplermtsig" INTEGER,
    "uladvancedrmtsig" INTEGER,
    "ulqualifiedrmtsig" INTEGER,
    "ulqualifiedrmtseal" INTEGER,
    "ulidentification" INTEGER,
    "ulsms" INTEGER,
    "description" TEXT,
    PRIMARY KEY ("stripetacntngntid")
);

-- StripeTAType
CREATE SEQUENCE IF NOT EXISTS stripetatypeid;
CREATE TABLE IF NOT EXISTS "stripetatype" (
    "stripetatypeid" BIGINT NOT NULL DEFAULT nextval('stripetatypeid'),
    "description" TEXT,
    PRIMARY KEY ("stripetatypeid")
);

-- TenantUserRestri
CREATE TABLE IF NOT EXISTS "tenantuserrestri" (
    "cntngntusertypeid" BIGINT NOT NULL,
    "tenantorgid" BIGINT NOT NULL,
    "maxcount" INTEGER,
    PRIMARY KEY ("cntngntusertypeid", "tenantorgid")
);

-- TenantVisibility
CREATE SEQUENCE IF NOT EXISTS tenantvisibilityid;
CREATE TABLE IF NOT EXISTS "tenantvisibility" (
    "tenantvisibilityid" BIGINT NOT NULL DEFAULT nextval('tenantvisibilityid'),
    "description" TEXT,
    PRIMARY KEY ("tenantvisibilityid")
);

-- TransRelHstry
CREATE SEQUENCE IF NOT EXISTS transrelhstryid;
CREATE TABLE IF NOT EXISTS "transrelhstry" (
    "transrelhstryid" BIGINT NOT NULL DEFAULT nextval('transrelhstryid'),
    "transactionid" TEXT,
    "authsessionid" BIGINT,
    "useridid" BIGINT,
    "pinuseridid" BIGINT,
    "orgid" BIGINT,
    "datecreated" TIMESTAMP,
    "releasedate" TIMESTAMP,
    "accepted" INTEGER,
    "authsessionstate" INTEGER,
    "tppname" TEXT,
    "transactiontitle" TEXT,
    "transactiondescr" TEXT,
    "resturl" TEXT,
    PRIMARY KEY ("transrelhstryid")
);

-- UserGroupIpRange
CREATE TABLE IF NOT EXISTS "usergroupiprange" (
    "usergroupid" BIGINT NOT NULL,
    "iprange" TEXT NOT NULL,
    PRIMARY KEY ("usergroupid", "iprange")
);

-- UserOriginType
CREATE SEQUENCE IF NOT EXISTS userorigintypeid;
CREATE TABLE IF NOT EXISTS "userorigintype" (
    "userorigintypeid" BIGINT NOT NULL DEFAULT nextval('userorigintypeid'),
    "description" TEXT,
    PRIMARY KEY ("userorigintypeid")
);

-- UsrGrpExtGrpMap
CREATE TABLE IF NOT EXISTS "usrgrpextgrpmap" (
    "usergroupid" BIGINT NOT NULL,
    "extusergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("usergroupid", "extusergroupid")
);

-- UsrTyGrpExtGrpMap
CREATE TABLE IF NOT EXISTS "usrtygrpextgrpmap" (
    "cntgutypeid" BIGINT NOT NULL,
    "extusertgroupid" BIGINT NOT NULL,
    PRIMARY KEY ("cntgutypeid", "extusertgroupid")
);

-- WflActionOption
CREATE TABLE IF NOT EXISTS "wflactionoption" (
    "workflowactionid" BIGINT NOT NULL,
    "wflactiontypeid" BIGINT NOT NULL,
    "sigapprovalid" BIGINT NOT NULL,
    "accesstypeid" BIGINT NOT NULL,
    "dfltalternative" INTEGER,
    PRIMARY KEY ("workflowactionid", "wflactiontypeid", "sigapprovalid", "accesstypeid")
);

-- WflContextGrps
CREATE TABLE IF NOT EXISTS "wflcontextgrps" (
    "workflowcontextid" BIGINT NOT NULL,
    "genericusergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("workflowcontextid", "genericusergroupid")
);

-- WflDocSigAnnot
CREATE SEQUENCE IF NOT EXISTS wfldocsigannotid;
CREATE TABLE IF NOT EXISTS "wfldocsigannot" (
    "wfldocsigannotid" BIGINT NOT NULL DEFAULT nextval('wfldocsigannotid'),
    "workflowstepid" BIGINT,
    "workfldoctmpltid" BIGINT,
    "endorsement" INTEGER,
    "initials" INTEGER,
    "signinstack" INTEGER,
    "sigannotation" TEXT,
    "sigannotationedit" INTEGER,
    "qrcode" INTEGER,
    "signpagestack" INTEGER,
    PRIMARY KEY ("wfldocsigannotid")
);

-- WflEmailHistory
CREATE SEQUENCE IF NOT EXISTS wflemailhistoryid;
CREATE TABLE IF NOT EXISTS "wflemailhistory" (
    "wflemailhistoryid" BIGINT NOT NULL DEFAULT nextval('wflemailhistoryid'),
    "datesent" TIMESTAMP,
    "emailaddress" TEXT,
    "reason" TEXT,
    "documentid" BIGINT,
    "useridid" BIGINT,
    "documenttype" INTEGER,
    "subject" TEXT,
    "status" TEXT,
    "documentname" TEXT,
    "workflportfolioid" BIGINT,
    "workflpfstepid" BIGINT,
    "wflpftransactionid" BIGINT,
    PRIMARY KEY ("wflemailhistoryid")
);

-- WflMetaDataType
CREATE SEQUENCE IF NOT EXISTS wflmetadatatypeid;
CREATE TABLE IF NOT EXISTS "wflmetadatatype" (
    "wflmetadatatypeid" BIGINT NOT NULL DEFAULT nextval('wflmetadatatypeid'),
    "orgid" BIGINT,
    "shortname" TEXT,
    "createdby" TEXT,
    "datecreated" TIMESTAMP,
    "active" INTEGER,
    "datatypeid" INTEGER,
    "metadatatypeindex" INTEGER,
    "isrequired" INTEGER,
    "isrequiredinapi" INTEGER,
    "isfreeform" INTEGER,
    "inputlocationtype" BIGINT,
    "workflowcontextid" BIGINT,
    "name" TEXT,
    "value" TEXT,
    "note" TEXT,
    PRIMARY KEY ("wflmetadatatypeid")
);

-- WflPfBSSgnDocSgn
CREATE TABLE IF NOT EXISTS "wflpfbssgndocsgn" (
    "wflpfstepsignerid" BIGINT,
    "workfldocumentid" BIGINT
);

-- WflPfDocSigAnnot
CREATE SEQUENCE IF NOT EXISTS wflpfdocsigannotid;
CREATE TABLE IF NOT EXISTS "wflpfdocsigannot" (
    "wflpfdocsigannotid" BIGINT NOT NULL DEFAULT nextval('wflpfdocsigannotid'),
    "workflpfstepid" BIGINT,
    "workflportfolioid" BIGINT,
    "workfldocumentid" BIGINT,
    "endorsement" INTEGER,
    "initials" INTEGER,
    "signinstack" INTEGER,
    "sigannotation" TEXT,
    "sigannotationedit" INTEGER,
    "qrcode" INTEGER,
    "signpagestack" INTEGER,
    PRIMARY KEY ("wflpfdocsigannotid")
);

-- WflPfRefuse
CREATE SEQUENCE IF NOT EXISTS wflpfrefuseid;
CREATE TABLE IF NOT EXISTS "wflpfrefuse" (
    "wflpfrefuseid" BIGINT NOT NULL DEFAULT nextval('wflpfrefuseid'),
    "workfldocumentid" BIGINT,
    PRIMARY KEY ("wflpfrefuseid")
);

-- WflPfSgnrChange
CREATE SEQUENCE IF NOT EXISTS wflpfsgnrchangeid;
CREATE TABLE IF NOT EXISTS "wflpfsgnrchange" (
    "wflpfsgnrchangeid" BIGINT NOT NULL DEFAULT nextval('wflpfsgnrchangeid'),
    "wflpfstepsignerid" BIGINT,
    "workflpfstepid" BIGINT,
    "workflsignertypeid" BIGINT,
    "wrkflsgnrpatternid" BIGINT,
    "portfolioid" BIGINT,
    "signername" TEXT,
    "signerfirstname" TEXT,
    "signerlastname" TEXT,
    "signertitle" TEXT,
    "usergroupid" BIGINT,
    "genericusergroupid" BIGINT,
    "extusergroup" TEXT,
    "useridid" BIGINT,
    "extusername" TEXT,
    "emailaddress" TEXT,
    "mobilephonenr" TEXT,
    "issubstitute" TEXT,
    "isextern" TEXT,
    "isdelegate" TEXT,
    "isplaceholder" TEXT,
    "active" INTEGER,
    "contactemailaddr" TEXT,
    "wflpfsgnrchgrefid" BIGINT,
    "datechanged" TIMESTAMP,
    "changedby" BIGINT,
    PRIMARY KEY ("wflpfsgnrchangeid")
);

-- WflPresetGrps
CREATE TABLE IF NOT EXISTS "wflpresetgrps" (
    "workflowpresetid" BIGINT NOT NULL,
    "genericusergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("workflowpresetid", "genericusergroupid")
);

-- WflProcureGrps
CREATE TABLE IF NOT EXISTS "wflprocuregrps" (
    "wflprocurepttrnid" BIGINT NOT NULL,
    "genericusergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("wflprocurepttrnid", "genericusergroupid")
);

-- WflProcurePttrn
CREATE SEQUENCE IF NOT EXISTS wflprocurepttrnid;
CREATE TABLE IF NOT EXISTS "wflprocurepttrn" (
    "wflprocurepttrnid" BIGINT NOT NULL DEFAULT nextval('wflprocurepttrnid'),
    "shortname" TEXT,
    "displayname" TEXT,
    "orgid" BIGINT,
    "procurepttrnindex" BIGINT,
    PRIMARY KEY ("wflprocurepttrnid")
);

-- WfPfAnnotOptions
CREATE SEQUENCE IF NOT EXISTS wfpfannotoptionsid;
CREATE TABLE IF NOT EXISTS "wfpfannotoptions" (
    "wfpfannotoptionsid" BIGINT NOT NULL DEFAULT nextval('wfpfannotoptionsid'),
    "sigannotationid" BIGINT,
    "showdate" INTEGER,
    "showname" INTEGER,
    "showreason" INTEGER,
    "reason" TEXT,
    PRIMARY KEY ("wfpfannotoptionsid")
);

-- WfPfAnOptPortf
CREATE TABLE IF NOT EXISTS "wfpfanoptportf" (
    "wfpfannotoptionsid" BIGINT NOT NULL,
    "portfolioid" BIGINT NOT NULL,
    PRIMARY KEY ("wfpfannotoptionsid", "portfolioid")
);

-- WfPfAnOptWorkfl
CREATE TABLE IF NOT EXISTS "wfpfanoptworkfl" (
    "wfpfannotoptionsid" BIGINT NOT NULL,
    "workflowtemplateid" BIGINT NOT NULL,
    PRIMARY KEY ("wfpfannotoptionsid", "workflowtemplateid")
);

-- WorkflAccess
CREATE TABLE IF NOT EXISTS "workflaccess" (
    "workflowtemplateid" BIGINT,
    "usergroupid" BIGINT,
    "genericusergroupid" BIGINT,
    "extusergroup" BIGINT,
    "useridid" TEXT,
    "contactdirgroupid" BIGINT
);

-- WorkflAccessType
CREATE TABLE IF NOT EXISTS "workflaccesstype" (
    "workflaccesstypeid" BIGINT NOT NULL,
    "description" TEXT,
    PRIMARY KEY ("workflaccesstypeid")
);

-- WorkflAdmin
CREATE TABLE IF NOT EXISTS "workfladmin" (
    "workflowtemplateid" BIGINT,
    "usergroupid" BIGINT,
    "genericusergroupid" BIGINT,
    "useridid" BIGINT,
    "contactdirgroupid" BIGINT
);

-- WorkflApprovData
CREATE TABLE IF NOT EXISTS "workflapprovdata" (
    "workflpfapprovalid" BIGINT,
    "portfolioid" BIGINT,
    "workflpfstepid" BIGINT,
    "emailaddress" TEXT,
    "mobilephonenr" TEXT,
    "signerfirstname" TEXT,
    "signerlastname" TEXT,
    "signertitle" TEXT,
    "delegationtypeid" BIGINT
);

-- WorkflApprType
CREATE TABLE IF NOT EXISTS "workflapprtype" (
    "workflapprtypeid" BIGINT NOT NULL,
    "description" TEXT,
    PRIMARY KEY ("workflapprtypeid")
);

-- WorkflClosure
CREATE TABLE IF NOT EXISTS "workflclosure" (
    "workflowtemplateid" BIGINT,
    "emailaddress" TEXT,
    "mailsubject" TEXT,
    "mailsender" TEXT,
    "mailtext" TEXT,
    "sendwhenrejected" INTEGER,
    "sendwhenerror" INTEGER,
    "senddoc" INTEGER,
    "sendsigneddoc" INTEGER,
    "sendreport" INTEGER,
    "sendpubprotocol" INTEGER,
    "sendcompltprotocol" INTEGER
);

-- WorkflDocAccess
CREATE TABLE IF NOT EXISTS "workfldocaccess" (
    "workflowstepid" BIGINT,
    "workfldoctmpltid" BIGINT,
    "workflowdocaccess" INTEGER,
    "workflowdocsign" INTEGER
);

-- WorkflDocHistory
CREATE SEQUENCE IF NOT EXISTS workfldochistoryid;
CREATE TABLE IF NOT EXISTS "workfldochistory" (
    "workfldochistoryid" BIGINT NOT NULL DEFAULT nextval('workfldochistoryid'),
    "workflowhistoryid" BIGINT,
    "wflstepdocsign" INTEGER,
    "wflstepdocaccess" INTEGER,
    "workfldocpatternid" BIGINT,
    "documentnote" TEXT,
    "documentname" TEXT,
    "origdocname" TEXT,
    "documenthash" TEXT,
    "documenthashalg" TEXT,
    "signingtime" TIMESTAMP,
    "signaturename" TEXT,
    "signaturehash" TEXT,
    "signaturehashalg" TEXT,
    "invalidated" INTEGER,
    "hashfromsig" TEXT,
    "hashalgfromsig" TEXT,
    "signaturetypeid" INTEGER,
    "documentid" BIGINT,
    "pdfdocumentid" TEXT,
    PRIMARY KEY ("workfldochistoryid")
);

-- WorkflDocMetadata
CREATE TABLE IF NOT EXISTS "workfldocmetadata" (
    "orgid" BIGINT NOT NULL,
    "workfldocumentid" BIGINT NOT NULL,
    "name" TEXT NOT NULL,
    "datechanged" TIMESTAMP,
    "modifiedby" TEXT,
    "value" TEXT,
    "note" TEXT,
    PRIMARY KEY ("orgid", "workfldocumentid", "name")
);

-- WorkflDocPattern
CREATE SEQUENCE IF NOT EXISTS workfldocpatternid;
CREATE TABLE IF NOT EXISTS "workfldocpattern" (
    "workfldocpatternid" BIGINT NOT NULL DEFAULT nextval('workfldocpatternid'),
    "shortname" TEXT,
    "datecreated" BIGINT,
    "createdby" BIGINT,
    "orgid" BIGINT,
    "active" INTEGER,
    "workflowcontextid" BIGINT,
    "wrkflcontextindex" TEXT,
    "note" TEXT,
    "separateupload" INTEGER,
    "uploadbgcolor" TEXT,
    "externdocsign" INTEGER,
    "externdocaccess" INTEGER,
    PRIMARY KEY ("workfldocpatternid")
);

-- WorkflDocTmplt
CREATE SEQUENCE IF NOT EXISTS workfldoctmpltid;
CREATE TABLE IF NOT EXISTS "workfldoctmplt" (
    "workfldoctmpltid" BIGINT NOT NULL DEFAULT nextval('workfldoctmpltid'),
    "workflowtemplateid" BIGINT,
    "workfldocpatternid" BIGINT,
    "workflowdocindex" INTEGER,
    "workflowdoctype" TEXT,
    "description" TEXT,
    "note" TEXT,
    "documentname" TEXT,
    "document" BYTEA,
    "documentsize" BIGINT,
    "docstoredfilename" TEXT,
    "numberofpages" INTEGER,
    "numberofsignatures" INTEGER,
    "formfields" TEXT,
    "useinworkflow" INTEGER,
    "signinworkflow" INTEGER,
    "formid" BIGINT,
    "datecreated" TIMESTAMP,
    "forminstanceid" BIGINT,
    "workfldoctypeid" INTEGER,
    "createdby" TEXT,
    PRIMARY KEY ("workfldoctmpltid")
);

-- WorkflDocType
CREATE TABLE IF NOT EXISTS "workfldoctype" (
    "workfldoctypeid" BIGINT NOT NULL,
    "description" TEXT,
    PRIMARY KEY ("workfldoctypeid")
);

-- WPfApprEntries
CREATE SEQUENCE IF NOT EXISTS wpfapprentriesid;
CREATE TABLE IF NOT EXISTS "wpfapprentries" (
    "wpfapprentriesid" BIGINT NOT NULL DEFAULT nextval('wpfapprentriesid'),
    "approvalid" BIGINT,
    "name" TEXT,
    "value" TEXT,
    PRIMARY KEY ("wpfapprentriesid")
);

-- WRejHistEntries
CREATE SEQUENCE IF NOT EXISTS wrejhistentriesid;
CREATE TABLE IF NOT EXISTS "wrejhistentries" (
    "wrejhistentriesid" BIGINT NOT NULL DEFAULT nextval('wrejhistentriesid'),
    "workflowhistoryid" BIGINT,
    "name" TEXT,
    "value" TEXT,
    PRIMARY KEY ("wrejhistentriesid")
);

-- Business objects of welroren.user.bo, welroren.mobile.bo, welroren.pintan.bo, welroren.ca.certmanage.bo,
-- welroren.log.bo, welroren.dave.bo, welroren.notifications.bo and welroren.secappserver.archisafe.bo

-- UserId
CREATE SEQUENCE IF NOT EXISTS useridid;
CREATE TABLE IF NOT EXISTS "userid" (
    "useridid" BIGINT NOT NULL DEFAULT nextval('useridid'),
    "orgid" BIGINT,
    "useridtypeid" BIGINT,
    "personid" BIGINT,
    PRIMARY KEY ("useridid")
);

-- Person
CREATE SEQUENCE IF NOT EXISTS personid;
CREATE TABLE IF NOT EXISTS "person" (
    "personid" BIGINT NOT NULL DEFAULT nextval('personid'),
    "firstname" TEXT,
    "middlename" TEXT,
    "lastname" TEXT,
    "title" TEXT,
    "email" TEXT,
    "emailaddressverifd" INTEGER,
    "birthdate" TIMESTAMP,
    "birthfamilyname" TEXT,
    "birthplace" TEXT,
    "nationality" TEXT,
    "gendertypeid" BIGINT,
    "organizationname" TEXT,
    "organizationunit" TEXT,
    "useridid" BIGINT,
    "tosaccepteddate" TIMESTAMP,
    "resetrestorecode" TEXT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("personid")
);

-- UserStatus
CREATE SEQUENCE IF NOT EXISTS userstatusid;
CREATE TABLE IF NOT EXISTS "userstatus" (
    "userstatusid" BIGINT NOT NULL DEFAULT nextval('userstatusid'),
    "useridid" BIGINT,
    "userstatustypeid" BIGINT,
    "statuschangedate" TIMESTAMP,
    "statusdescription" TEXT,
    "modifiedby" BIGINT,
    "confirmedby" BIGINT,
    "pinerrorcount" INTEGER,
    PRIMARY KEY ("userstatusid")
);

-- UserStatusHistory
CREATE SEQUENCE IF NOT EXISTS userstatushistoryid;
CREATE TABLE IF NOT EXISTS "userstatushistory" (
    "userstatushistoryid" BIGINT NOT NULL DEFAULT nextval('userstatushistoryid'),
    "useridid" BIGINT,
    "userstatustypeid" BIGINT,
    "statuschangedate" TIMESTAMP,
    "statusdescription" TEXT,
    "modifiedby" BIGINT,
    "confirmedby" BIGINT,
    "pinerrorcount" INTEGER,
    PRIMARY KEY ("userstatushistoryid")
);

-- UserStatusShadow
CREATE TABLE IF NOT EXISTS "userstatusshadow" (
    "shadowactiontype" INTEGER,
    "shadowcreatedby" BIGINT,
    "shadowdatecreated" TIMESTAMP,
    "shadoworgid" BIGINT,
    "userstatusid" BIGINT NOT NULL,
    "useridid" BIGINT,
    "userstatustypeid" BIGINT,
    "statuschangedate" TIMESTAMP,
    "statusdescription" TEXT,
    "modifiedby" BIGINT,
    "confirmedby" BIGINT,
    "pinerrorcount" INTEGER,
    PRIMARY KEY ("userstatusid")
);

-- IdProfile
CREATE SEQUENCE IF NOT EXISTS idprofileid;
CREATE TABLE IF NOT EXISTS "idprofile" (
    "idprofileid" BIGINT NOT NULL DEFAULT nextval('idprofileid'),
    "useridid" BIGINT,
    "username" TEXT,
    "firstname" TEXT,
    "middlename" TEXT,
    "lastname" TEXT,
    "title" TEXT,
    "salutation" TEXT,
    "nobilitytitle" TEXT,
    "emailaddress" TEXT,
    "emailaddressverifd" INTEGER,
    "mobilphonenr" TEXT,
    "mobilphonenrverifd" INTEGER,
    "landlinenr" TEXT,
    "landlinenrverifd" INTEGER,
    "address1" TEXT,
    "address2" TEXT,
    "co" TEXT,
    "zipcode" TEXT,
    "city" TEXT,
    "state" TEXT,
    "country" TEXT,
    "companyname" TEXT,
    "department" TEXT,
    "position" TEXT,
    "birthdate" TIMESTAMP,
    "birthplace" TEXT,
    "birthcountry" TEXT,
    "nationality" TEXT,
    "language" TEXT,
    "mailsalutation" TEXT,
    "userprincipalname" TEXT,
    "adobjectguid" TEXT,
    "adobjectsid" TEXT,
    "iban" TEXT,
    "attraddition1" TEXT,
    "attraddition2" TEXT,
    "bbsexportdate1" TIMESTAMP,
    "bbsexportdate2" TIMESTAMP,
    "identityverified" INTEGER,
    "extldapdirid" BIGINT,
    "active" INTEGER,
    "blocked" INTEGER,
    "annotation" BYTEA,
    "prfvisibility" BIGINT,
    "identvisib" BIGINT,
    "titlevisib" BIGINT,
    "salutationvisi" BIGINT,
    "nobilititvisib" BIGINT,
    "firstnamevisib" BIGINT,
    "middlenamevisi" BIGINT,
    "lastnamevisib" BIGINT,
    "emailaddrvisib" BIGINT,
    "mbilphnnrvisi" BIGINT,
    "landlinenrvisi" BIGINT,
    "address1visib" BIGINT,
    "address2visib" BIGINT,
    "covisibility" BIGINT,
    "zipcodevisib" BIGINT,
    "cityvisibility" BIGINT,
    "statevisib" BIGINT,
    "countryvisib" BIGINT,
    "companynamvisi" BIGINT,
    "departmentvisi" BIGINT,
    "positionvisib" BIGINT,
    "birthdatevisib" BIGINT,
    "birthplacevisi" BIGINT,
    "birthcntryvisi" BIGINT,
    "nationltyvisib" BIGINT,
    "mailsalutvisib" BIGINT,
    "upnvisibility" BIGINT,
    "languagevisib" BIGINT,
    "attraddt1visi" BIGINT,
    "attraddt2visi" BIGINT,
    "adobjectguidvisib" BIGINT,
    "adobjectsidvisib" BIGINT,
    PRIMARY KEY ("idprofileid")
);

-- AllSecSignIDUse (read-only): each SecSign ID with its profile, status and last login (use type 3),
-- with the org and creation date of the secsignid row, one idprofile and userstatus row per user id
CREATE OR REPLACE VIEW "allsecsigniduse" AS
SELECT s."orgid", s."useridid", s."username", p."firstname", p."lastname", p."emailaddress", p."mobilphonenr",
    st."userstatustypeid", s."datecreated",
    (SELECT MAX(u."datecreated") FROM "secsigniduse" u
        WHERE u."secsignidid" = s."secsignidid" AND u."secsignidusetypeid" = 3) AS "lastlogindate",
    s."secsignidid" AS "allsecsigniduseid"
FROM "secsignid" s
LEFT JOIN "idprofile" p ON p."useridid" = s."useridid"
LEFT JOIN "userstatus" st ON st."useridid" = s."useridid";

-- IdProfileShadow
CREATE TABLE IF NOT EXISTS "idprofileshadow" (
    "shadowactiontype" INTEGER,
    "shadowcreatedby" BIGINT,
    "shadowdatecreated" TIMESTAMP,
    "shadoworgid" BIGINT,
    "useridid" BIGINT NOT NULL,
    "username" TEXT,
    "firstname" TEXT,
    "middlename" TEXT,
    "lastname" TEXT,
    "title" TEXT,
    "salutation" TEXT,
    "nobilitytitle" TEXT,
    "emailaddress" TEXT,
    "emailaddressverifd" INTEGER,
    "mobilphonenr" TEXT,
    "mobilphonenrverifd" INTEGER,
    "landlinenr" TEXT,
    "landlinenrverifd" INTEGER,
    "address1" TEXT,
    "address2" TEXT,
    "co" TEXT,
    "zipcode" TEXT,
    "city" TEXT,
    "state" TEXT,
    "country" TEXT,
    "companyname" TEXT,
    "department" TEXT,
    "position" TEXT,
    "birthdate" TIMESTAMP,
    "birthplace" TEXT,
    "birthcountry" TEXT,
    "nationality" TEXT,
    "language" TEXT,
    "mailsalutation" TEXT,
    "userprincipalname" TEXT,
    "adobjectguid" TEXT,
    "adobjectsid" TEXT,
    "iban" TEXT,
    "attraddition1" TEXT,
    "attraddition2" TEXT,
    "bbsexportdate1" TIMESTAMP,
    "bbsexportdate2" TIMESTAMP,
    "identityverified" INTEGER,
    "extldapdirid" BIGINT,
    "active" INTEGER,
    "blocked" INTEGER,
    "annotation" BYTEA,
    "prfvisibility" BIGINT,
    "identvisib" BIGINT,
    "titlevisib" BIGINT,
    "salutationvisi" BIGINT,
    "nobilititvisib" BIGINT,
    "firstnamevisib" BIGINT,
    "middlenamevisi" BIGINT,
    "lastnamevisib" BIGINT,
    "emailaddrvisib" BIGINT,
    "mbilphnnrvisi" BIGINT,
    "landlinenrvisi" BIGINT,
    "address1visib" BIGINT,
    "address2visib" BIGINT,
    "covisibility" BIGINT,
    "zipcodevisib" BIGINT,
    "cityvisibility" BIGINT,
    "statevisib" BIGINT,
    "countryvisib" BIGINT,
    "companynamvisi" BIGINT,
    "departmentvisi" BIGINT,
    "positionvisib" BIGINT,
    "birthdatevisib" BIGINT,
    "birthplacevisi" BIGINT,
    "birthcntryvisi" BIGINT,
    "nationltyvisib" BIGINT,
    "mailsalutvisib" BIGINT,
    "upnvisibility" BIGINT,
    "languagevisib" BIGINT,
    "attraddt1visi" BIGINT,
    "attraddt2visi" BIGINT,
    "adobjectguidvisib" BIGINT,
    "adobjectsidvisib" BIGINT,
    PRIMARY KEY ("useridid")
);

-- PersonShadow
CREATE TABLE IF NOT EXISTS "personshadow" (
    "personid" BIGINT NOT NULL,
    "shadowactiontype" INTEGER,
    "shadowcreatedby" BIGINT,
    "shadowdatecreated" TIMESTAMP,
    "shadoworgid" BIGINT,
    "firstname" TEXT,
    "middlename" TEXT,
    "lastname" TEXT,
    "title" TEXT,
    "email" TEXT,
    "emailaddressverifd" INTEGER,
    "birthdate" TIMESTAMP,
    "birthfamilyname" TEXT,
    "birthplace" TEXT,
    "nationality" TEXT,
    "gendertypeid" BIGINT,
    "organizationname" TEXT,
    "organizationunit" TEXT,
    "useridid" BIGINT,
    "tosaccepteddate" TIMESTAMP,
    "resetrestorecode" TEXT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("personid")
);

-- ExtPersonData
CREATE SEQUENCE IF NOT EXISTS extpersondataid;
CREATE TABLE IF NOT EXISTS "extpersondata" (
    "extpersondataid" BIGINT NOT NULL DEFAULT nextval('extpersondataid'),
    "personid" BIGINT,
    "persondatatypeid" BIGINT,
    "content" TEXT,
    "createdby" BIGINT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("extpersondataid")
);

-- ProfileChange
CREATE SEQUENCE IF NOT EXISTS profilechangeid;
CREATE TABLE IF NOT EXISTS "profilechange" (
    "profilechangeid" BIGINT NOT NULL DEFAULT nextval('profilechangeid'),
    "useridid" BIGINT,
    "profilechangetypeid" BIGINT,
    "oldvalue" TEXT,
    "newvalue" TEXT,
    "changedby" BIGINT,
    "details" TEXT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("profilechangeid")
);

-- ExtPersDatShadow
CREATE TABLE IF NOT EXISTS "extpersdatshadow" (
    "extpersondataid" BIGINT NOT NULL,
    "shadowactiontype" INTEGER,
    "shadowcreatedby" BIGINT,
    "shadowdatecreated" TIMESTAMP,
    "shadoworgid" BIGINT,
    "personid" BIGINT,
    "persondatatypeid" BIGINT,
    "content" TEXT,
    "createdby" BIGINT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("extpersondataid")
);

-- PersonDataType
CREATE SEQUENCE IF NOT EXISTS persondatatypeid;
CREATE TABLE IF NOT EXISTS "persondatatype" (
    "persondatatypeid" BIGINT NOT NULL DEFAULT nextval('persondatatypeid'),
    "orgid" BIGINT,
    "description" TEXT,
    "datatypeid" INTEGER,
    "uniquevalue" INTEGER,
    "fixedtype" INTEGER,
    "createdby" BIGINT,
    PRIMARY KEY ("persondatatypeid")
);

-- PersonDataChoice
CREATE SEQUENCE IF NOT EXISTS persondatachoiceid;
CREATE TABLE IF NOT EXISTS "persondatachoice" (
    "persondatachoiceid" BIGINT NOT NULL DEFAULT nextval('persondatachoiceid'),
    "persondatatypeid" BIGINT,
    "choice" TEXT,
    PRIMARY KEY ("persondatachoiceid")
);

-- PersonDataStatus
CREATE SEQUENCE IF NOT EXISTS persondatastatusid;
CREATE TABLE IF NOT EXISTS "persondatastatus" (
    "persondatastatusid" BIGINT NOT NULL DEFAULT nextval('persondatastatusid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("persondatastatusid")
);

-- OrgPersonData
CREATE SEQUENCE IF NOT EXISTS orgpersondataid;
CREATE TABLE IF NOT EXISTS "orgpersondata" (
    "orgpersondataid" BIGINT NOT NULL DEFAULT nextval('orgpersondataid'),
    "orgid" BIGINT,
    "persondatatypeid" BIGINT,
    "persondatastatusid" BIGINT,
    "sort" BIGINT,
    PRIMARY KEY ("orgpersondataid")
);

-- UserGroup
CREATE SEQUENCE IF NOT EXISTS usergroupid;
CREATE TABLE IF NOT EXISTS "usergroup" (
    "usergroupid" BIGINT NOT NULL DEFAULT nextval('usergroupid'),
    "name" TEXT,
    "description" TEXT,
    "orgid" BIGINT,
    "type" BIGINT,
    "referenceid" BIGINT,
    PRIMARY KEY ("usergroupid")
);

-- UserRole
CREATE SEQUENCE IF NOT EXISTS userroleid;
CREATE TABLE IF NOT EXISTS "userrole" (
    "userroleid" BIGINT NOT NULL DEFAULT nextval('userroleid'),
    "useridid" BIGINT,
    "usergroupid" BIGINT,
    PRIMARY KEY ("userroleid")
);

-- UserGroupAttribute
CREATE SEQUENCE IF NOT EXISTS usergroupattributeid;
CREATE TABLE IF NOT EXISTS "usergroupattribute" (
    "usergroupattributeid" BIGINT NOT NULL DEFAULT nextval('usergroupattributeid'),
    "usergroupid" BIGINT,
    "attributename" TEXT,
    "attributevalue" TEXT,
    PRIMARY KEY ("usergroupattributeid")
);

-- UserGroupAgent
CREATE SEQUENCE IF NOT EXISTS usergroupagentid;
CREATE TABLE IF NOT EXISTS "usergroupagent" (
    "usergroupagentid" BIGINT NOT NULL DEFAULT nextval('usergroupagentid'),
    "usergroupid" BIGINT,
    "useridid" BIGINT,
    "validfrom" TIMESTAMP,
    "validuntil" TIMESTAMP,
    PRIMARY KEY ("usergroupagentid")
);

-- UserConfig
CREATE SEQUENCE IF NOT EXISTS userconfigid;
CREATE TABLE IF NOT EXISTS "userconfig" (
    "userconfigid" BIGINT NOT NULL DEFAULT nextval('userconfigid'),
    "orgid" BIGINT,
    "enableusercontngnt" INTEGER,
    "initsecsignstatus" INTEGER,
    "inituserstatus" INTEGER,
    "sendcreatedmail" INTEGER,
    "activaterestoratn" INTEGER,
    "alwabsencedate" INTEGER,
    "alwabsencedelegate" INTEGER,
    "lockafterinactive" BIGINT,
    "delprofileaftrina" BIGINT,
    "delextuseraftrina" BIGINT,
    "dlttranshistolder" BIGINT,
    "dltusagehistolder" BIGINT,
    "secsigniddeltypeid" BIGINT,
    "delblcksecscerts" INTEGER,
    "delblcksecsdelpass" INTEGER,
    "delblcksecsdisrest" INTEGER,
    "delblcksecsfidocrd" INTEGER,
    "delblcksecshistory" INTEGER,
    "delblcksecsmobdevs" INTEGER,
    "delblcksecsplugreg" INTEGER,
    "delblcksecsprofile" INTEGER,
    "delblcksecsremsiga" INTEGER,
    "delblcksecsremusgr" INTEGER,
    "delblcksecsrestotp" INTEGER,
    "delblcksecssmartcd" INTEGER,
    "delblcksecssoftkey" INTEGER,
    "delblcksecswrkflow" INTEGER,
    "showclearererrors" INTEGER,
    "modifiedby" BIGINT,
    "datechanged" TIMESTAMP,
    PRIMARY KEY ("userconfigid")
);

-- SignUpConf
CREATE SEQUENCE IF NOT EXISTS signupconfid;
CREATE TABLE IF NOT EXISTS "signupconf" (
    "signupconfid" BIGINT NOT NULL DEFAULT nextval('signupconfid'),
    "orgid" BIGINT,
    "name" TEXT,
    "usecase" BIGINT,
    "visibility" BIGINT,
    "pubsignuppath" BIGINT,
    "languagecode" TEXT,
    "inviteduration" BIGINT,
    "logintypeids" TEXT,
    "usergroupids" TEXT,
    "enableidreuse" INTEGER,
    "enablediffmail" INTEGER,
    "eididentactive" INTEGER,
    "cntngntusertypeid" BIGINT,
    "modifiedby" BIGINT,
    PRIMARY KEY ("signupconfid")
);

-- SignUpItem
CREATE SEQUENCE IF NOT EXISTS signupitemid;
CREATE TABLE IF NOT EXISTS "signupitem" (
    "signupitemid" BIGINT NOT NULL DEFAULT nextval('signupitemid'),
    "signupconfid" BIGINT,
    "columnname" TEXT,
    "columnalias" TEXT,
    "columnindex" INTEGER,
    "mandatorycolumn" INTEGER,
    "forusername" INTEGER,
    "immutable" INTEGER,
    "presetvalue" TEXT,
    PRIMARY KEY ("signupitemid")
);

-- SignUpConfUsrGrp
CREATE SEQUENCE IF NOT EXISTS signupconfusrgrpid;
CREATE TABLE IF NOT EXISTS "signupconfusrgrp" (
    "signupconfusrgrpid" BIGINT NOT NULL DEFAULT nextval('signupconfusrgrpid'),
    "signupconfid" BIGINT,
    "usergroupid" BIGINT,
    PRIMARY KEY ("signupconfusrgrpid")
);

-- SignUpConfGrpTmp
CREATE SEQUENCE IF NOT EXISTS signupconfgrptmpid;
CREATE TABLE IF NOT EXISTS "signupconfgrptmp" (
    "signupconfgrptmpid" BIGINT NOT NULL DEFAULT nextval('signupconfgrptmpid'),
    "signupconfid" BIGINT,
    "grouptemplateid" BIGINT,
    PRIMARY KEY ("signupconfgrptmpid")
);

-- GroupTemplate
CREATE SEQUENCE IF NOT EXISTS grouptemplateid;
CREATE TABLE IF NOT EXISTS "grouptemplate" (
    "grouptemplateid" BIGINT NOT NULL DEFAULT nextval('grouptemplateid'),
    "name" TEXT,
    "description" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("grouptemplateid")
);

-- GrpTmpltGenGrp
CREATE SEQUENCE IF NOT EXISTS grptmpltgengrpid;
CREATE TABLE IF NOT EXISTS "grptmpltgengrp" (
    "grptmpltgengrpid" BIGINT NOT NULL DEFAULT nextval('grptmpltgengrpid'),
    "grouptemplateid" BIGINT,
    "genericusergroupid" BIGINT,
    PRIMARY KEY ("grptmpltgengrpid")
);

-- ExternalUser
CREATE SEQUENCE IF NOT EXISTS externaluserid;
CREATE TABLE IF NOT EXISTS "externaluser" (
    "externaluserid" BIGINT NOT NULL DEFAULT nextval('externaluserid'),
    "orgid" BIGINT,
    "useridid" BIGINT,
    "title" TEXT,
    "firstname" TEXT,
    "lastname" TEXT,
    "emailaddress" TEXT,
    "emailaddresssha256" TEXT,
    "mobilephonenr" TEXT,
    "userlanguage" TEXT,
    "datecreated" TIMESTAMP,
    "dateused" TIMESTAMP,
    PRIMARY KEY ("externaluserid")
);

-- UserContingent
CREATE SEQUENCE IF NOT EXISTS usercontingentid;
CREATE TABLE IF NOT EXISTS "usercontingent" (
    "usercontingentid" BIGINT NOT NULL DEFAULT nextval('usercontingentid'),
    "orgid" BIGINT,
    "tenantid" BIGINT,
    "admin" BIGINT,
    "invitecode" TEXT,
    "confirmrequired" INTEGER,
    "createdby" BIGINT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("usercontingentid")
);

-- UsrCntngntAssign
CREATE TABLE IF NOT EXISTS "usrcntngntassign" (
    "usercontingentid" BIGINT NOT NULL,
    "useridid" BIGINT NOT NULL,
    "confirmed" INTEGER,
    PRIMARY KEY ("usercontingentid", "useridid")
);

-- UsrCntngntPckg
CREATE SEQUENCE IF NOT EXISTS usrcntngntpckgid;
CREATE TABLE IF NOT EXISTS "usrcntngntpckg" (
    "usrcntngntpckgid" BIGINT NOT NULL DEFAULT nextval('usrcntngntpckgid'),
    "name" TEXT,
    "orgid" BIGINT,
    "usercontingentid" BIGINT,
    "cntngntusertypeid" BIGINT,
    "cntngntpaytypeid" BIGINT,
    "usertypequantity" INTEGER,
    "runtime" BIGINT,
    "notvalidbefore" TIMESTAMP,
    "notvalidafter" TIMESTAMP,
    "deactivated" INTEGER,
    "simplesig" BIGINT,
    "advancedsig" BIGINT,
    "qualifiedsig" BIGINT,
    "simplermtsig" BIGINT,
    "advancedrmtsig" BIGINT,
    "qualifiedrmtsig" BIGINT,
    "advancedseal" BIGINT,
    "qualifiedseal" BIGINT,
    "qualifiedrmtseal" BIGINT,
    "qualifiedsealid" BIGINT,
    "identification" BIGINT,
    "sms" BIGINT,
    "ulsimplesig" INTEGER,
    "uladvancedsig" INTEGER,
    "ulqualifiedsig" INTEGER,
    "ulsimplermtsig" INTEGER,
    "uladvancedrmtsig" INTEGER,
    "ulqualifiedrmtsig" INTEGER,
    "uladvancedseal" INTEGER,
    "ulqualifiedseal" INTEGER,
    "ulqualifiedrmtseal" INTEGER,
    "ulqualifiedsealid" INTEGER,
    "ulidentification" INTEGER,
    "ulsms" INTEGER,
    "stripesubid" BIGINT,
    "stripesubitemid" TEXT,
    "stripetaid" BIGINT,
    "createdby" BIGINT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("usrcntngntpckgid")
);

-- UserCertificate
CREATE SEQUENCE IF NOT EXISTS usercertificateid;
CREATE TABLE IF NOT EXISTS "usercertificate" (
    "usercertificateid" BIGINT NOT NULL DEFAULT nextval('usercertificateid'),
    "useridid" BIGINT,
    "certificatetypeid" BIGINT,
    "certificate" BYTEA,
    "hashcertificate" BIGINT,
    "serialnumber" TEXT,
    "issuercommonname" TEXT,
    "subjectcommonname" TEXT,
    "trustedcaid" BIGINT,
    "certprofileid" BIGINT,
    "softsignunitid" BIGINT,
    "usercertsourceid" BIGINT,
    "revocationdate" TIMESTAMP,
    PRIMARY KEY ("usercertificateid")
);

-- UserCrtBelongsTo
CREATE TABLE IF NOT EXISTS "usercrtbelongsto" (
    "hashcertificate" BIGINT NOT NULL,
    "orgid" BIGINT NOT NULL,
    "useridid" BIGINT,
    "informcount" BIGINT,
    PRIMARY KEY ("hashcertificate", "orgid")
);

-- UserCertExpWrn
CREATE SEQUENCE IF NOT EXISTS usercertexpwrnid;
CREATE TABLE IF NOT EXISTS "usercertexpwrn" (
    "usercertexpwrnid" BIGINT NOT NULL DEFAULT nextval('usercertexpwrnid'),
    "orgid" BIGINT,
    "daysbefore" BIGINT,
    "active" INTEGER,
    PRIMARY KEY ("usercertexpwrnid")
);

-- SoftKeyCACert
CREATE SEQUENCE IF NOT EXISTS softkeycacertid;
CREATE TABLE IF NOT EXISTS "softkeycacert" (
    "softkeycacertid" BIGINT NOT NULL DEFAULT nextval('softkeycacertid'),
    "useridid" BIGINT,
    "certificate" BYTEA,
    "hashcertificate" BIGINT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("softkeycacertid")
);

-- IdProfileConf
CREATE SEQUENCE IF NOT EXISTS idprofileconfid;
CREATE TABLE IF NOT EXISTS "idprofileconf" (
    "idprofileconfid" BIGINT NOT NULL DEFAULT nextval('idprofileconfid'),
    "orgid" BIGINT,
    "modifiedby" BIGINT,
    "datechanged" TIMESTAMP,
    "titlevisibdefault" BIGINT,
    "titlevisibedit" INTEGER,
    "titlefex" INTEGER,
    "salutvisibdefault" BIGINT,
    "salutationvisiedit" INTEGER,
    "nobilititvisibdef" BIGINT,
    "nobilititvisibedit" INTEGER,
    "firstnamevisibdef" BIGINT,
    "firstnamevisibedit" INTEGER,
    "firstnamefex" INTEGER,
    "middlenamevisidef" BIGINT,
    "middlenamevisiedit" INTEGER,
    "middlenamefex" INTEGER,
    "lastnamevisibdef" BIGINT,
    "lastnamevisibedit" INTEGER,
    "lastnamefex" INTEGER,
    "emailaddrvisibdef" BIGINT,
    "emailaddrvisibedit" INTEGER,
    "emailaddressfex" INTEGER,
    "mbilphnnrvisidef" BIGINT,
    "mbilphnnrvisiedit" INTEGER,
    "mobilphonenrfex" INTEGER,
    "landlinenrvisidef" BIGINT,
    "landlinenrvisiedit" INTEGER,
    "landlinenrfex" INTEGER,
    "address1visibdef" BIGINT,
    "address1visibedit" INTEGER,
    "address1fex" INTEGER,
    "address2visibdef" BIGINT,
    "address2visibedit" INTEGER,
    "covisibdefault" BIGINT,
    "covisibilityedit" INTEGER,
    "cofex" INTEGER,
    "zipcodevisibdefaul" BIGINT,
    "zipcodevisibedit" INTEGER,
    "zipcodefex" INTEGER,
    "cityvisibdefault" BIGINT,
    "cityvisibilityedit" INTEGER,
    "cityfex" INTEGER,
    "statevisibdefault" BIGINT,
    "statevisibedit" INTEGER,
    "statefex" INTEGER,
    "countryvisibdefaul" BIGINT,
    "countryvisibedit" INTEGER,
    "countryfex" INTEGER,
    "companynamvisidef" BIGINT,
    "companynamvisiedit" INTEGER,
    "companynamefex" INTEGER,
    "departmentvisidef" BIGINT,
    "departmentvisiedit" INTEGER,
    "departmentfex" INTEGER,
    "positionvisibdef" BIGINT,
    "positionvisibedit" INTEGER,
    "birthdatevisibdef" BIGINT,
    "birthdatevisibedit" INTEGER,
    "birthplacevisidef" BIGINT,
    "birthplacevisiedit" INTEGER,
    "birthplacefex" INTEGER,
    "birthcntryvisidef" BIGINT,
    "birthcntryvisiedit" INTEGER,
    "birthcountryfex" INTEGER,
    "nationalityfex" INTEGER,
    "languagevisibdef" BIGINT,
    "languagevisibedit" INTEGER,
    "languagefex" INTEGER,
    "mailsalutvisidef" BIGINT,
    "mailsalutvisibedit" INTEGER,
    "upnvisibdefault" BIGINT,
    "upnvisibilityedit" INTEGER,
    "adguidvisibdefault" BIGINT,
    "adguidvisibedit" INTEGER,
    "adguidfex" INTEGER,
    "adsidvisibdefault" BIGINT,
    "adsidvisibedit" INTEGER,
    "adsidfex" INTEGER,
    "attraddt1visidef" BIGINT,
    "attraddt1visiedit" INTEGER,
    "attraddt2visidef" BIGINT,
    "attraddt2visiedit" INTEGER,
    "titleedit" INTEGER,
    "salutationedit" INTEGER,
    "nobilitytitledit" INTEGER,
    "firstnameedit" INTEGER,
    "middlenameedit" INTEGER,
    "lastnameedit" INTEGER,
    "emailaddressedit" INTEGER,
    "mobilphonenredit" INTEGER,
    "landlinenredit" INTEGER,
    "address1edit" INTEGER,
    "address2edit" INTEGER,
    "coedit" INTEGER,
    "zipcodeedit" INTEGER,
    "cityedit" INTEGER,
    "stateedit" INTEGER,
    "countryedit" INTEGER,
    "companynameedit" INTEGER,
    "departmentedit" INTEGER,
    "positionedit" INTEGER,
    "birthdateedit" INTEGER,
    "birthplaceedit" INTEGER,
    "birthcountryedit" INTEGER,
    "languageedit" INTEGER,
    "mailsalutedit" INTEGER,
    "upnedit" INTEGER,
    "adguidedit" INTEGER,
    "adsidedit" INTEGER,
    "attraddition1edit" INTEGER,
    "attraddition2edit" INTEGER,
    "prfvisibilitydef" BIGINT,
    "prfvisibilityedit" INTEGER,
    "identvisibdefault" BIGINT,
    "identvisibedit" INTEGER,
    "nationalityvisidef" BIGINT,
    "nationltyvisibedit" INTEGER,
    "showprofiledata" INTEGER,
    "showpersondata" INTEGER,
    "showdevices" INTEGER,
    "showusercontgnt" INTEGER,
    "showrestoration" INTEGER,
    "showpassword" INTEGER,
    "showtotpindetails" INTEGER,
    "showfidoindetails" INTEGER,
    "showsmartcard" INTEGER,
    "showtspquota" INTEGER,
    "showextpersondata" INTEGER,
    "showextendeddata" INTEGER,
    "showremsigaccnts" INTEGER,
    "showhistory" INTEGER,
    "showuserstatus" INTEGER,
    "showuserstatusbar" INTEGER,
    "showusergroups" INTEGER,
    "showcertificates" INTEGER,
    "showsigimages" INTEGER,
    "showdltgraceperio" INTEGER,
    "hideelemsforadmin" INTEGER,
    "indexuserstatusbar" INTEGER,
    "indexprofiledata" INTEGER,
    "indexpersondata" INTEGER,
    "indexextpersondata" INTEGER,
    "indexextendeddata" INTEGER,
    "indexusergroups" INTEGER,
    "indexuserstatus" INTEGER,
    "indexdevices" INTEGER,
    "indextotpindetails" INTEGER,
    "indexfidoindetails" INTEGER,
    "indexsmartcard" INTEGER,
    "indexpassword" INTEGER,
    "indexrestoration" INTEGER,
    "indexdltgraceperio" INTEGER,
    "indexusercontingent" INTEGER,
    "indexpaymentinf" INTEGER,
    "indextspquota" INTEGER,
    "indexremsigaccnts" INTEGER,
    "indexcertificates" INTEGER,
    "indexsigimages" INTEGER,
    "indexhistory" INTEGER,
    PRIMARY KEY ("idprofileconfid")
);

-- VisibilityType
CREATE SEQUENCE IF NOT EXISTS visibilitytypeid;
CREATE TABLE IF NOT EXISTS "visibilitytype" (
    "visibilitytypeid" BIGINT NOT NULL DEFAULT nextval('visibilitytypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("visibilitytypeid")
);

-- IdCard
CREATE SEQUENCE IF NOT EXISTS idcardid;
CREATE TABLE IF NOT EXISTS "idcard" (
    "idcardid" BIGINT NOT NULL DEFAULT nextval('idcardid'),
    "personid" BIGINT,
    "idcardtypeid" BIGINT,
    "idcardnumber" TEXT,
    "issuingauthority" TEXT,
    "issuedate" TIMESTAMP,
    "expirydate" TIMESTAMP,
    PRIMARY KEY ("idcardid")
);

-- WorksFor
CREATE SEQUENCE IF NOT EXISTS worksforid;
CREATE TABLE IF NOT EXISTS "worksfor" (
    "worksforid" BIGINT NOT NULL DEFAULT nextval('worksforid'),
    "personid" BIGINT,
    "orgid" BIGINT,
    PRIMARY KEY ("worksforid")
);

-- UserIdType
CREATE SEQUENCE IF NOT EXISTS useridtypeid;
CREATE TABLE IF NOT EXISTS "useridtype" (
    "useridtypeid" BIGINT NOT NULL DEFAULT nextval('useridtypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("useridtypeid")
);

-- UserStatusType
CREATE SEQUENCE IF NOT EXISTS userstatustypeid;
CREATE TABLE IF NOT EXISTS "userstatustype" (
    "userstatustypeid" BIGINT NOT NULL DEFAULT nextval('userstatustypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("userstatustypeid")
);

-- UserIdOtp
CREATE SEQUENCE IF NOT EXISTS useridotpid;
CREATE TABLE IF NOT EXISTS "useridotp" (
    "useridotpid" BIGINT NOT NULL DEFAULT nextval('useridotpid'),
    "orgid" BIGINT,
    "useridid" BIGINT,
    "usecase" BIGINT,
    "otp" TEXT,
    "email" TEXT,
    "datecreated" TIMESTAMP,
    "phonenumber" TEXT,
    PRIMARY KEY ("useridotpid")
);
ALTER TABLE "useridotp" ADD COLUMN IF NOT EXISTS "phonenumber" TEXT;

-- UserIdLgnType
CREATE SEQUENCE IF NOT EXISTS useridlgntypeid;
CREATE TABLE IF NOT EXISTS "useridlgntype" (
    "useridlgntypeid" BIGINT NOT NULL DEFAULT nextval('useridlgntypeid'),
    "useridid" BIGINT,
    "logintypeid" INTEGER,
    PRIMARY KEY ("useridlgntypeid")
);

-- UserIdTrustedId
CREATE SEQUENCE IF NOT EXISTS useridtrustedidid;
CREATE TABLE IF NOT EXISTS "useridtrustedid" (
    "useridtrustedidid" BIGINT NOT NULL DEFAULT nextval('useridtrustedidid'),
    "useridid" BIGINT,
    "trustedid" TEXT,
    "datecreated" TIMESTAMP,
    "lastused" TIMESTAMP,
    PRIMARY KEY ("useridtrustedidid")
);

-- UserReminder
CREATE SEQUENCE IF NOT EXISTS userreminderid;
CREATE TABLE IF NOT EXISTS "userreminder" (
    "userreminderid" BIGINT NOT NULL DEFAULT nextval('userreminderid'),
    "useridid" BIGINT,
    "remindertypeid" BIGINT,
    "datesent" TIMESTAMP,
    PRIMARY KEY ("userreminderid")
);

-- IpBlockConfig
CREATE SEQUENCE IF NOT EXISTS ipblockconfigid;
CREATE TABLE IF NOT EXISTS "ipblockconfig" (
    "ipblockconfigid" BIGINT NOT NULL DEFAULT nextval('ipblockconfigid'),
    "orgid" BIGINT,
    "enabled" INTEGER,
    "maxrequests" BIGINT,
    "timewindowms" BIGINT,
    "blocktimems" BIGINT,
    "inactiveexpiryms" BIGINT,
    "cleanupperiodms" BIGINT,
    "alwaysallowlocal" INTEGER,
    "blocknotallowed" INTEGER,
    "allowranges" BYTEA,
    "blockranges" BYTEA,
    PRIMARY KEY ("ipblockconfigid")
);

-- IpBlockLog
CREATE SEQUENCE IF NOT EXISTS ipblocklogid;
CREATE TABLE IF NOT EXISTS "ipblocklog" (
    "ipblocklogid" BIGINT NOT NULL DEFAULT nextval('ipblocklogid'),
    "orgid" BIGINT,
    "ipaddress" TEXT,
    "blockeddate" TIMESTAMP,
    "reason" TEXT,
    PRIMARY KEY ("ipblocklogid")
);

-- SmsProvConfig
CREATE SEQUENCE IF NOT EXISTS smsprovconfigid;
CREATE TABLE IF NOT EXISTS "smsprovconfig" (
    "smsprovconfigid" BIGINT NOT NULL DEFAULT nextval('smsprovconfigid'),
    "orgid" BIGINT,
    "smsprovidertypeid" BIGINT,
    "sendernameornmbr" TEXT,
    "nexmoapikey" TEXT,
    "nexmoreqsigsecret" TEXT,
    "websmsaccesstoken" TEXT,
    "websmsmaxsmspermsg" BIGINT,
    PRIMARY KEY ("smsprovconfigid")
);

-- DuplCheckConf
CREATE SEQUENCE IF NOT EXISTS duplcheckconfid;
CREATE TABLE IF NOT EXISTS "duplcheckconf" (
    "duplcheckconfid" BIGINT NOT NULL DEFAULT nextval('duplcheckconfid'),
    "orgid" BIGINT,
    "checkemail" INTEGER,
    "checkmobile" INTEGER,
    "checkname" INTEGER,
    PRIMARY KEY ("duplcheckconfid")
);

-- FourEyesPrncplConf
CREATE SEQUENCE IF NOT EXISTS foureyesprncplconfid;
CREATE TABLE IF NOT EXISTS "foureyesprncplconf" (
    "foureyesprncplconfid" BIGINT NOT NULL DEFAULT nextval('foureyesprncplconfid'),
    "orgid" BIGINT,
    "dataprocessname" TEXT,
    "active" INTEGER,
    "modifiedby" BIGINT,
    "datechanged" TIMESTAMP,
    PRIMARY KEY ("foureyesprncplconfid")
);

-- GenericUserGroup
CREATE SEQUENCE IF NOT EXISTS genericusergroupid;
CREATE TABLE IF NOT EXISTS "genericusergroup" (
    "genericusergroupid" BIGINT NOT NULL DEFAULT nextval('genericusergroupid'),
    "name" TEXT,
    "orgid" BIGINT,
    "typeid" BIGINT,
    "referenceid" BIGINT,
    PRIMARY KEY ("genericusergroupid")
);

-- GenUserGroupType
CREATE SEQUENCE IF NOT EXISTS genusergrouptypeid;
CREATE TABLE IF NOT EXISTS "genusergrouptype" (
    "genusergrouptypeid" BIGINT NOT NULL DEFAULT nextval('genusergrouptypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("genusergrouptypeid")
);

-- GenGrpHierarchy
CREATE TABLE IF NOT EXISTS "gengrphierarchy" (
    "parentid" BIGINT NOT NULL,
    "childid" BIGINT NOT NULL,
    "orgid" BIGINT,
    PRIMARY KEY ("parentid", "childid")
);

-- ExtUserGroup
CREATE SEQUENCE IF NOT EXISTS extusergroupid;
CREATE TABLE IF NOT EXISTS "extusergroup" (
    "extusergroupid" BIGINT NOT NULL DEFAULT nextval('extusergroupid'),
    "name" TEXT,
    "orgid" BIGINT,
    "typeid" BIGINT,
    "providerid" BIGINT,
    "loginname" TEXT,
    PRIMARY KEY ("extusergroupid")
);

-- ExtUserGroupType
CREATE TABLE IF NOT EXISTS "extusergrouptype" (
    "name" TEXT,
    "description" TEXT,
    "typeid" BIGINT NOT NULL,
    "orgid" BIGINT,
    PRIMARY KEY ("typeid")
);

-- ExtUserTGroup
CREATE SEQUENCE IF NOT EXISTS extusertgroupid;
CREATE TABLE IF NOT EXISTS "extusertgroup" (
    "extusertgroupid" BIGINT NOT NULL DEFAULT nextval('extusertgroupid'),
    "name" TEXT,
    "orgid" BIGINT,
    "typeid" BIGINT,
    "providerid" BIGINT,
    PRIMARY KEY ("extusertgroupid")
);

-- ExtUserTGroupT
CREATE TABLE IF NOT EXISTS "extusertgroupt" (
    "extusertgroupid" BIGINT NOT NULL,
    "cntngntusertypeid" BIGINT NOT NULL,
    PRIMARY KEY ("extusertgroupid", "cntngntusertypeid")
);

-- ExtLdapDir
CREATE SEQUENCE IF NOT EXISTS extldapdirid;
CREATE TABLE IF NOT EXISTS "extldapdir" (
    "extldapdirid" BIGINT NOT NULL DEFAULT nextval('extldapdirid'),
    "name" TEXT,
    "shortname" TEXT,
    "orgid" BIGINT,
    "url" TEXT,
    "login" TEXT,
    "password" TEXT,
    "usersbasedn" TEXT,
    "usergroupbasedn" TEXT,
    "active" INTEGER,
    "resolvename" INTEGER,
    "samaccountnameonly" INTEGER,
    "lookupnestedgroupsdepth" BIGINT,
    "userclass" TEXT,
    "personclass" TEXT,
    "groupclass" TEXT,
    "organizationalunitclass" TEXT,
    "samaccountnameattr" TEXT,
    "userprincipalnameattr" TEXT,
    "objectguidattr" TEXT,
    "objectsidattr" TEXT,
    "mailattr" TEXT,
    "givennameattr" TEXT,
    "surnameattr" TEXT,
    "middlenameattr" TEXT,
    "titleattr" TEXT,
    "mobileattr" TEXT,
    "landlineattr" TEXT,
    "languageattr" TEXT,
    "nationalityattr" TEXT,
    "birthplaceattr" TEXT,
    "birthcountryattr" TEXT,
    "address1attr" TEXT,
    "coattr" TEXT,
    "zipcodeattr" TEXT,
    "cityattr" TEXT,
    "stateattr" TEXT,
    "countryattr" TEXT,
    "companyattr" TEXT,
    "departmentattr" TEXT,
    "memberofattr" TEXT,
    "memberattr" TEXT,
    "usergroupcnattr" TEXT,
    "ouattr" TEXT,
    "additionalattrs" TEXT,
    "urlafterlogin" TEXT,
    PRIMARY KEY ("extldapdirid")
);

-- ExtLdapUseCase
CREATE TABLE IF NOT EXISTS "extldapusecase" (
    "extldapdirid" BIGINT NOT NULL,
    "usecaseid" INTEGER NOT NULL,
    "active" INTEGER,
    "requiredusergroup" TEXT,
    "autogroupmapping" TEXT,
    PRIMARY KEY ("extldapdirid", "usecaseid")
);

-- MobileDevice
CREATE SEQUENCE IF NOT EXISTS mobiledeviceid;
CREATE TABLE IF NOT EXISTS "mobiledevice" (
    "mobiledeviceid" BIGINT NOT NULL DEFAULT nextval('mobiledeviceid'),
    "secsignidid" BIGINT,
    "index" INTEGER,
    "devicetype" BIGINT,
    "hash" TEXT,
    "identity" TEXT,
    "devicetoken" TEXT,
    "tokenupdatedate" TIMESTAMP,
    "language" TEXT,
    "active" INTEGER,
    "blocked" INTEGER,
    "devicename" TEXT,
    "osversion" TEXT,
    "savedintee" INTEGER,
    "consecauthfailures" INTEGER,
    "overallauthfailures" INTEGER,
    PRIMARY KEY ("mobiledeviceid")
);

-- MobDeviceShadow
CREATE TABLE IF NOT EXISTS "mobdeviceshadow" (
    "mobiledeviceid" BIGINT NOT NULL,
    "useridid" BIGINT,
    "shadowactiontype" INTEGER,
    "shadowcreatedby" BIGINT,
    "shadowdatecreated" TIMESTAMP,
    "shadoworgid" BIGINT,
    "secsignidid" BIGINT,
    "index" INTEGER,
    "devicetype" BIGINT,
    "hash" TEXT,
    "identity" TEXT,
    "devicetoken" TEXT,
    "tokenupdatedate" TIMESTAMP,
    "language" TEXT,
    "active" INTEGER,
    "blocked" INTEGER,
    "devicename" TEXT,
    "osversion" TEXT,
    "savedintee" INTEGER,
    "consecauthfailures" INTEGER,
    "overallauthfailures" INTEGER,
    PRIMARY KEY ("mobiledeviceid")
);

-- MobileDeviceType
CREATE SEQUENCE IF NOT EXISTS mobiledevicetypeid;
CREATE TABLE IF NOT EXISTS "mobiledevicetype" (
    "mobiledevicetypeid" BIGINT NOT NULL DEFAULT nextval('mobiledevicetypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("mobiledevicetypeid")
);

-- OidcClient
CREATE SEQUENCE IF NOT EXISTS oidcclientid;
CREATE TABLE IF NOT EXISTS "oidcclient" (
    "oidcclientid" BIGINT NOT NULL DEFAULT nextval('oidcclientid'),
    "name" TEXT,
    "orgid" BIGINT,
    "clientid" TEXT,
    "clientsecret" TEXT,
    "redirecturi" TEXT,
    "mustusepkce" INTEGER,
    "logindescription" TEXT,
    "loginlogo" BYTEA,
    "active" INTEGER,
    "urlafterlogin" TEXT,
    PRIMARY KEY ("oidcclientid")
);

-- OidcClientUsrGroup
CREATE TABLE IF NOT EXISTS "oidcclientusrgroup" (
    "oidcclientid" BIGINT NOT NULL,
    "usergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("oidcclientid", "usergroupid")
);

-- OidcTokenAttrib
CREATE SEQUENCE IF NOT EXISTS oidctokenattribid;
CREATE TABLE IF NOT EXISTS "oidctokenattrib" (
    "oidctokenattribid" BIGINT NOT NULL DEFAULT nextval('oidctokenattribid'),
    "orgid" BIGINT,
    "name" TEXT,
    "domain" TEXT,
    "srcattrname" TEXT,
    "fixedattrvalue" TEXT,
    "useinternalgroups" INTEGER,
    "useexternalgroups" INTEGER,
    "usemappedgroups" INTEGER,
    PRIMARY KEY ("oidctokenattribid")
);

-- OidcAttrClient
CREATE SEQUENCE IF NOT EXISTS oidcattrclientid;
CREATE TABLE IF NOT EXISTS "oidcattrclient" (
    "oidcattrclientid" BIGINT NOT NULL DEFAULT nextval('oidcattrclientid'),
    "oidctokenattribid" BIGINT,
    "oidcclientid" BIGINT,
    PRIMARY KEY ("oidcattrclientid")
);

-- OidcAttrSource
CREATE SEQUENCE IF NOT EXISTS oidcattrsourceid;
CREATE TABLE IF NOT EXISTS "oidcattrsource" (
    "oidcattrsourceid" BIGINT NOT NULL DEFAULT nextval('oidcattrsourceid'),
    "orgid" BIGINT,
    "idpid" BIGINT,
    "attrsourceid" BIGINT,
    "sourceid" TEXT,
    PRIMARY KEY ("oidcattrsourceid")
);

-- OidcIdentityProv
CREATE SEQUENCE IF NOT EXISTS oidcidentityprovid;
CREATE TABLE IF NOT EXISTS "oidcidentityprov" (
    "oidcidentityprovid" BIGINT NOT NULL DEFAULT nextval('oidcidentityprovid'),
    "name" TEXT,
    "description" TEXT,
    "orgid" BIGINT,
    "providername" TEXT,
    "clientid" TEXT,
    "clientsecret" TEXT,
    "authorizationurl" TEXT,
    "tokenurl" TEXT,
    "logouturl" TEXT,
    "redirecturi" TEXT,
    "serviceaddress" TEXT,
    "authscope" TEXT,
    "authprompt" TEXT,
    "claimidentity" TEXT,
    "tenantid" TEXT,
    "extusergroup" TEXT,
    "urlafterlogin" TEXT,
    "singlesignonlocation" TEXT,
    "active" INTEGER,
    "onboarding" INTEGER,
    "graphapi" INTEGER,
    PRIMARY KEY ("oidcidentityprovid")
);

-- OidcAutoGroup
CREATE SEQUENCE IF NOT EXISTS oidcautogroupid;
CREATE TABLE IF NOT EXISTS "oidcautogroup" (
    "oidcautogroupid" BIGINT NOT NULL DEFAULT nextval('oidcautogroupid'),
    "orgid" BIGINT,
    "idpid" BIGINT,
    "genericusergroupid" BIGINT,
    PRIMARY KEY ("oidcautogroupid")
);

-- OidcAutoType
CREATE SEQUENCE IF NOT EXISTS oidcautotypeid;
CREATE TABLE IF NOT EXISTS "oidcautotype" (
    "oidcautotypeid" BIGINT NOT NULL DEFAULT nextval('oidcautotypeid'),
    "orgid" BIGINT,
    "idpid" BIGINT,
    "cntngntusertypeid" BIGINT,
    PRIMARY KEY ("oidcautotypeid")
);

-- SamlIdentityProv
CREATE SEQUENCE IF NOT EXISTS samlidentityprovid;
CREATE TABLE IF NOT EXISTS "samlidentityprov" (
    "samlidentityprovid" BIGINT NOT NULL DEFAULT nextval('samlidentityprovid'),
    "name" TEXT,
    "orgid" BIGINT,
    "issuer" TEXT,
    "ssourl" TEXT,
    "serviceurl" TEXT,
    "emailclaim" TEXT,
    "givennameclaim" TEXT,
    "surnameclaim" TEXT,
    "upnclaim" TEXT,
    "objectidclaim" TEXT,
    "primarysidclaim" TEXT,
    "roleclaim" TEXT,
    "companyclaim" TEXT,
    "departmentclaim" TEXT,
    "locationclaim" TEXT,
    "stateclaim" TEXT,
    "countryclaim" TEXT,
    "active" INTEGER,
    PRIMARY KEY ("samlidentityprovid")
);

-- SamlAutoGroup
CREATE SEQUENCE IF NOT EXISTS samlautogroupid;
CREATE TABLE IF NOT EXISTS "samlautogroup" (
    "samlautogroupid" BIGINT NOT NULL DEFAULT nextval('samlautogroupid'),
    "orgid" BIGINT,
    "idpid" BIGINT,
    "genericusergroupid" BIGINT,
    PRIMARY KEY ("samlautogroupid")
);

-- SamlSPUserGroup
CREATE TABLE IF NOT EXISTS "samlspusergroup" (
    "serviceprovid" BIGINT NOT NULL,
    "usergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("serviceprovid", "usergroupid")
);

-- SamlRespAttrib
CREATE SEQUENCE IF NOT EXISTS samlrespattribid;
CREATE TABLE IF NOT EXISTS "samlrespattrib" (
    "samlrespattribid" BIGINT NOT NULL DEFAULT nextval('samlrespattribid'),
    "orgid" BIGINT,
    "serviceprovid" BIGINT,
    "recordid" BIGINT,
    "srcattrname" TEXT,
    "fixedattrvalue" TEXT,
    "multivalue" INTEGER,
    "useexternalgroups" INTEGER,
    "useinternalgroups" INTEGER,
    "usemappedgroups" INTEGER,
    PRIMARY KEY ("samlrespattribid")
);

-- SamlAttrFrmtType
CREATE SEQUENCE IF NOT EXISTS samlattrfrmttypeid;
CREATE TABLE IF NOT EXISTS "samlattrfrmttype" (
    "samlattrfrmttypeid" BIGINT NOT NULL DEFAULT nextval('samlattrfrmttypeid'),
    "name" TEXT,
    "description" TEXT,
    "recordid" BIGINT,
    PRIMARY KEY ("samlattrfrmttypeid")
);

-- SamlAttrSrvProv
CREATE SEQUENCE IF NOT EXISTS samlattrsrvprovid;
CREATE TABLE IF NOT EXISTS "samlattrsrvprov" (
    "samlattrsrvprovid" BIGINT NOT NULL DEFAULT nextval('samlattrsrvprovid'),
    "serviceprovid" BIGINT,
    "respattribid" BIGINT,
    PRIMARY KEY ("samlattrsrvprovid")
);

-- SAMLSettings
CREATE SEQUENCE IF NOT EXISTS samlsettingsid;
CREATE TABLE IF NOT EXISTS "samlsettings" (
    "samlsettingsid" BIGINT NOT NULL DEFAULT nextval('samlsettingsid'),
    "orgid" BIGINT,
    "entityid" TEXT,
    "signunitid" BIGINT,
    PRIMARY KEY ("samlsettingsid")
);

-- GlobLoginSetting
CREATE SEQUENCE IF NOT EXISTS globloginsettingid;
CREATE TABLE IF NOT EXISTS "globloginsetting" (
    "globloginsettingid" BIGINT NOT NULL DEFAULT nextval('globloginsettingid'),
    "orgid" BIGINT,
    "oidcidentityprovid" BIGINT,
    "samlidentityprovid" BIGINT,
    PRIMARY KEY ("globloginsettingid")
);

-- GrpLoginMethod
CREATE SEQUENCE IF NOT EXISTS grploginmethodid;
CREATE TABLE IF NOT EXISTS "grploginmethod" (
    "grploginmethodid" BIGINT NOT NULL DEFAULT nextval('grploginmethodid'),
    "genericusergroupid" BIGINT,
    "loginmethodid" BIGINT,
    PRIMARY KEY ("grploginmethodid")
);

-- GrpLoginGroup
CREATE SEQUENCE IF NOT EXISTS grplogingroupid;
CREATE TABLE IF NOT EXISTS "grplogingroup" (
    "grplogingroupid" BIGINT NOT NULL DEFAULT nextval('grplogingroupid'),
    "orgid" BIGINT,
    "genericusergroupid" BIGINT,
    PRIMARY KEY ("grplogingroupid")
);

-- LoginType
CREATE SEQUENCE IF NOT EXISTS logintypeid;
CREATE TABLE IF NOT EXISTS "logintype" (
    "logintypeid" BIGINT NOT NULL DEFAULT nextval('logintypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("logintypeid")
);

-- The login types by the codes of LoginMethod
INSERT INTO "logintype" ("logintypeid", "name", "description") VALUES
    (1, 'TWO_FACTOR', 'SecSign ID'),
    (2, 'PASSWORD', 'Password'),
    (3, 'TWO_STEP', 'Password and SecSign ID'),
    (4, 'MAIL_OTP_WITH_PW', 'Password and e-mail one-time password'),
    (5, 'TOTP_WITH_PW', 'Password and TOTP'),
    (6, 'FIDO_WITH_PW', 'Password and FIDO key'),
    (7, 'FIDO', 'FIDO key')
ON CONFLICT DO NOTHING;

-- PaymentUserInfo
CREATE SEQUENCE IF NOT EXISTS paymentuserinfoid;
CREATE TABLE IF NOT EXISTS "paymentuserinfo" (
    "paymentuserinfoid" BIGINT NOT NULL DEFAULT nextval('paymentuserinfoid'),
    "orgid" BIGINT,
    "useridid" BIGINT,
    "stripecustomerid" TEXT,
    "usertype" BIGINT,
    PRIMARY KEY ("paymentuserinfoid")
);

-- CntReqStatusType
CREATE SEQUENCE IF NOT EXISTS cntreqstatustypeid;
CREATE TABLE IF NOT EXISTS "cntreqstatustype" (
    "cntreqstatustypeid" BIGINT NOT NULL DEFAULT nextval('cntreqstatustypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("cntreqstatustypeid")
);

-- ActionType
CREATE SEQUENCE IF NOT EXISTS actiontypeid;
CREATE TABLE IF NOT EXISTS "actiontype" (
    "actiontypeid" BIGINT NOT NULL DEFAULT nextval('actiontypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("actiontypeid")
);

-- AccessToken
CREATE SEQUENCE IF NOT EXISTS accesstokenid;
CREATE TABLE IF NOT EXISTS "accesstoken" (
    "accesstokenid" BIGINT NOT NULL DEFAULT nextval('accesstokenid'),
    "secsignidid" BIGINT,
    "pinid" BIGINT,
    "token" TEXT,
    "datecreated" TIMESTAMP,
    "expiredate" TIMESTAMP,
    PRIMARY KEY ("accesstokenid")
);

-- PluginReg
CREATE SEQUENCE IF NOT EXISTS pluginregid;
CREATE TABLE IF NOT EXISTS "pluginreg" (
    "pluginregid" BIGINT NOT NULL DEFAULT nextval('pluginregid'),
    "pinid" BIGINT,
    "secsignidid" BIGINT,
    "pluginname" TEXT,
    "plugintype" BIGINT,
    "sitename" TEXT,
    "url" TEXT,
    "email" TEXT,
    "ipaddress" TEXT,
    "datecreated" TIMESTAMP,
    "lastaccess" TIMESTAMP,
    "lastinfoupdate" TIMESTAMP,
    PRIMARY KEY ("pluginregid")
);

-- FidoCredential
CREATE SEQUENCE IF NOT EXISTS fidocredentialid;
CREATE TABLE IF NOT EXISTS "fidocredential" (
    "fidocredentialid" BIGINT NOT NULL DEFAULT nextval('fidocredentialid'),
    "secsignidid" BIGINT,
    "credentialid" TEXT,
    "publickey" BYTEA,
    "userhandle" TEXT,
    "rpid" TEXT,
    "rpname" TEXT,
    "challenge" TEXT,
    "crednickname" TEXT,
    "attformat" TEXT,
    "atttype" TEXT,
    "attverified" INTEGER,
    "authattachment" TEXT,
    "rawattobj" BYTEA,
    "devicesubject" TEXT,
    "productname" TEXT,
    "vendorname" TEXT,
    "vendorcountry" TEXT,
    "useragent" TEXT,
    "signcount" BIGINT,
    "datelastauth" TIMESTAMP,
    "verified" INTEGER,
    PRIMARY KEY ("fidocredentialid")
);

-- FidoSettings
CREATE SEQUENCE IF NOT EXISTS fidosettingsid;
CREATE TABLE IF NOT EXISTS "fidosettings" (
    "fidosettingsid" BIGINT NOT NULL DEFAULT nextval('fidosettingsid'),
    "orgid" BIGINT,
    "allowplatform" INTEGER,
    "allowcrossplatform" INTEGER,
    "residentkey" INTEGER,
    "userverification" INTEGER,
    "attestationrequired" INTEGER,
    "enablemetadata" INTEGER,
    "aaguidrestricted" INTEGER,
    "allowaaguidsonly" INTEGER,
    "maxdevices" BIGINT,
    "regtimeout" BIGINT,
    "authtimeout" BIGINT,
    "attestationpreference" TEXT,
    PRIMARY KEY ("fidosettingsid")
);

-- FidoAllowAaguid
CREATE SEQUENCE IF NOT EXISTS fidoallowaaguidid;
CREATE TABLE IF NOT EXISTS "fidoallowaaguid" (
    "fidoallowaaguidid" BIGINT NOT NULL DEFAULT nextval('fidoallowaaguidid'),
    "orgid" BIGINT,
    "aaguid" TEXT,
    PRIMARY KEY ("fidoallowaaguidid")
);

-- LicenceOldIds
CREATE SEQUENCE IF NOT EXISTS licenceoldidsid;
CREATE TABLE IF NOT EXISTS "licenceoldids" (
    "licenceoldidsid" BIGINT NOT NULL DEFAULT nextval('licenceoldidsid'),
    "orgid" BIGINT,
    "licenceid" TEXT,
    PRIMARY KEY ("licenceoldidsid")
);

-- PushNotiSettings
CREATE SEQUENCE IF NOT EXISTS pushnotisettingsid;
CREATE TABLE IF NOT EXISTS "pushnotisettings" (
    "pushnotisettingsid" BIGINT NOT NULL DEFAULT nextval('pushnotisettingsid'),
    "orgid" BIGINT,
    "pushenabled" INTEGER,
    PRIMARY KEY ("pushnotisettingsid")
);

-- AppUpdateMsg
CREATE SEQUENCE IF NOT EXISTS appupdatemsgid;
CREATE TABLE IF NOT EXISTS "appupdatemsg" (
    "appupdatemsgid" BIGINT NOT NULL DEFAULT nextval('appupdatemsgid'),
    "typeid" BIGINT,
    "languageid" BIGINT,
    "message" BYTEA,
    "minallowedbuild" BIGINT,
    "minallowedos" BIGINT,
    "blockall" INTEGER,
    "props" TEXT,
    PRIMARY KEY ("appupdatemsgid")
);

-- BBSExportHstry
CREATE SEQUENCE IF NOT EXISTS bbsexporthstryid;
CREATE TABLE IF NOT EXISTS "bbsexporthstry" (
    "bbsexporthstryid" BIGINT NOT NULL DEFAULT nextval('bbsexporthstryid'),
    "useridid" BIGINT,
    "exportdate" TIMESTAMP,
    "exporttypeid" BIGINT,
    PRIMARY KEY ("bbsexporthstryid")
);

-- Pin
CREATE SEQUENCE IF NOT EXISTS pinid;
CREATE TABLE IF NOT EXISTS "pin" (
    "pinid" BIGINT NOT NULL DEFAULT nextval('pinid'),
    "orgid" BIGINT,
    "useridid" BIGINT,
    "extaccountname" TEXT,
    "password" TEXT,
    "salt" TEXT,
    "datecreated" TIMESTAMP,
    "lastaccess" TIMESTAMP,
    PRIMARY KEY ("pinid")
);

-- PinError
CREATE SEQUENCE IF NOT EXISTS pinerrorid;
CREATE TABLE IF NOT EXISTS "pinerror" (
    "pinerrorid" BIGINT NOT NULL DEFAULT nextval('pinerrorid'),
    "pinid" BIGINT,
    "errordate" TIMESTAMP,
    "ipaddress" TEXT,
    PRIMARY KEY ("pinerrorid")
);

-- PinTanAdmin
CREATE SEQUENCE IF NOT EXISTS pintanadminid;
CREATE TABLE IF NOT EXISTS "pintanadmin" (
    "pintanadminid" BIGINT NOT NULL DEFAULT nextval('pintanadminid'),
    "orgid" BIGINT,
    "policytypeid" BIGINT,
    "accountactflag" INTEGER,
    "accountminlength" INTEGER,
    "accountmaxlength" INTEGER,
    "minpinlength" INTEGER,
    "maxpinlength" INTEGER,
    "numericpin" INTEGER,
    "allowdigits" INTEGER,
    "allowlowercase" INTEGER,
    "allowuppercase" INTEGER,
    "allowspecialchars" INTEGER,
    "allowedcharacters" TEXT,
    "forbiddenchars" TEXT,
    "forbidname" INTEGER,
    "minnumcharacters" INTEGER,
    "minnumdigits" INTEGER,
    "minnumlowercase" INTEGER,
    "minnumuppercase" INTEGER,
    "pinlocklimit" INTEGER,
    "pinlocklimitover" INTEGER,
    "pinlocklimitkeye" INTEGER,
    "pinmaxageminutes" BIGINT,
    "allowkeyprotchange" INTEGER,
    "appkeyprotectionid" BIGINT,
    "otpvalidityseconds" BIGINT,
    "otpemailrenewalwys" INTEGER,
    PRIMARY KEY ("pintanadminid")
);

-- PolicyType
CREATE SEQUENCE IF NOT EXISTS policytypeid;
CREATE TABLE IF NOT EXISTS "policytype" (
    "policytypeid" BIGINT NOT NULL DEFAULT nextval('policytypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("policytypeid")
);

-- CertProfile
CREATE SEQUENCE IF NOT EXISTS certprofileid;
CREATE TABLE IF NOT EXISTS "certprofile" (
    "certprofileid" BIGINT NOT NULL DEFAULT nextval('certprofileid'),
    "orgid" BIGINT,
    "profilename" TEXT,
    "certtype" INTEGER,
    "csroption" BIGINT,
    "providertype" BIGINT,
    "rsakeylength" BIGINT,
    "ecccurve" TEXT,
    "secsignidtype" BIGINT,
    "active" INTEGER,
    "defaultprofile" INTEGER,
    PRIMARY KEY ("certprofileid")
);

-- CrtPrfCrtUsrType
CREATE TABLE IF NOT EXISTS "crtprfcrtusrtype" (
    "certprofileid" BIGINT NOT NULL,
    "cntngntusertypeid" BIGINT NOT NULL,
    PRIMARY KEY ("certprofileid", "cntngntusertypeid")
);

-- CrtProfExtKeyUsg
CREATE SEQUENCE IF NOT EXISTS crtprofextkeyusgid;
CREATE TABLE IF NOT EXISTS "crtprofextkeyusg" (
    "crtprofextkeyusgid" BIGINT NOT NULL DEFAULT nextval('crtprofextkeyusgid'),
    "certprofileid" BIGINT,
    "oid" TEXT,
    PRIMARY KEY ("crtprofextkeyusgid")
);

-- RegistAuth
CREATE SEQUENCE IF NOT EXISTS registauthid;
CREATE TABLE IF NOT EXISTS "registauth" (
    "registauthid" BIGINT NOT NULL DEFAULT nextval('registauthid'),
    "orgid" BIGINT,
    "adminusergroupid" BIGINT,
    "emailgroupid" BIGINT,
    PRIMARY KEY ("registauthid")
);

-- RegAuthCrtProf
CREATE TABLE IF NOT EXISTS "regauthcrtprof" (
    "registauthid" BIGINT NOT NULL,
    "certprofileid" BIGINT NOT NULL,
    PRIMARY KEY ("registauthid", "certprofileid")
);

-- RegAuthExtLdapDr
CREATE TABLE IF NOT EXISTS "regauthextldapdr" (
    "registauthid" BIGINT NOT NULL,
    "extldapdirid" BIGINT NOT NULL,
    PRIMARY KEY ("registauthid", "extldapdirid")
);

-- RegAuthForUsrGrp
CREATE TABLE IF NOT EXISTS "regauthforusrgrp" (
    "registauthid" BIGINT NOT NULL,
    "genericusergroupid" BIGINT NOT NULL,
    PRIMARY KEY ("registauthid", "genericusergroupid")
);

-- RegAuthPinLetter
CREATE SEQUENCE IF NOT EXISTS regauthpinletterid;
CREATE TABLE IF NOT EXISTS "regauthpinletter" (
    "regauthpinletterid" BIGINT NOT NULL DEFAULT nextval('regauthpinletterid'),
    "name" TEXT,
    "orgid" BIGINT,
    "registauthid" BIGINT,
    "document" BYTEA,
    "documentname" TEXT,
    "filename" TEXT,
    "createuserid" BIGINT,
    "modifyuserid" BIGINT,
    PRIMARY KEY ("regauthpinletterid")
);

-- RegAuthLttrPttrn
CREATE SEQUENCE IF NOT EXISTS regauthlttrpttrnid;
CREATE TABLE IF NOT EXISTS "regauthlttrpttrn" (
    "regauthlttrpttrnid" BIGINT NOT NULL DEFAULT nextval('regauthlttrpttrnid'),
    "regauthpinletterid" BIGINT,
    "column" TEXT,
    "value" TEXT,
    PRIMARY KEY ("regauthlttrpttrnid")
);

-- Smartcard
CREATE SEQUENCE IF NOT EXISTS smartcardid;
CREATE TABLE IF NOT EXISTS "smartcard" (
    "smartcardid" BIGINT NOT NULL DEFAULT nextval('smartcardid'),
    "useridid" BIGINT,
    "serialnumber" TEXT,
    "smartcardprofileid" BIGINT,
    "initialized" INTEGER,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("smartcardid")
);

-- SmartcardProfile
CREATE SEQUENCE IF NOT EXISTS smartcardprofileid;
CREATE TABLE IF NOT EXISTS "smartcardprofile" (
    "smartcardprofileid" BIGINT NOT NULL DEFAULT nextval('smartcardprofileid'),
    "name" TEXT,
    "description" TEXT,
    "orgid" BIGINT,
    "active" INTEGER,
    PRIMARY KEY ("smartcardprofileid")
);

-- SmartCrdCertProf
CREATE TABLE IF NOT EXISTS "smartcrdcertprof" (
    "smartcardprofileid" BIGINT NOT NULL,
    "certprofileid" BIGINT NOT NULL,
    PRIMARY KEY ("smartcardprofileid", "certprofileid")
);

-- RegASmartCrdProf
CREATE TABLE IF NOT EXISTS "regasmartcrdprof" (
    "registauthid" BIGINT NOT NULL,
    "smartcardprofileid" BIGINT NOT NULL,
    PRIMARY KEY ("registauthid", "smartcardprofileid")
);

-- SmartcardUserCrt
CREATE SEQUENCE IF NOT EXISTS smartcardusercrtid;
CREATE TABLE IF NOT EXISTS "smartcardusercrt" (
    "smartcardusercrtid" BIGINT NOT NULL DEFAULT nextval('smartcardusercrtid'),
    "smartcardid" BIGINT,
    "hashcertificate" BIGINT,
    PRIMARY KEY ("smartcardusercrtid")
);

-- LogMessageAlert
CREATE SEQUENCE IF NOT EXISTS logmessagealertid;
CREATE TABLE IF NOT EXISTS "logmessagealert" (
    "logmessagealertid" BIGINT NOT NULL DEFAULT nextval('logmessagealertid'),
    "orgid" BIGINT,
    "actioncodetypeid" BIGINT,
    "loglevel" INTEGER,
    "emailgroupid" BIGINT,
    "active" INTEGER,
    PRIMARY KEY ("logmessagealertid")
);

-- ActionCodeType
CREATE SEQUENCE IF NOT EXISTS actioncodetypeid;
CREATE TABLE IF NOT EXISTS "actioncodetype" (
    "actioncodetypeid" BIGINT NOT NULL DEFAULT nextval('actioncodetypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("actioncodetypeid")
);

-- SecPKILogLevel
CREATE SEQUENCE IF NOT EXISTS secpkiloglevelid;
CREATE TABLE IF NOT EXISTS "secpkiloglevel" (
    "secpkiloglevelid" BIGINT NOT NULL DEFAULT nextval('secpkiloglevelid'),
    "name" TEXT,
    "description" TEXT,
    "component" TEXT,
    "loglevel" INTEGER,
    PRIMARY KEY ("secpkiloglevelid")
);

-- CryptoAlg
CREATE SEQUENCE IF NOT EXISTS cryptoalgid;
CREATE TABLE IF NOT EXISTS "cryptoalg" (
    "cryptoalgid" BIGINT NOT NULL DEFAULT nextval('cryptoalgid'),
    "name" TEXT,
    "oid" TEXT,
    "bitlength" INTEGER,
    "tobeuseduntil" TIMESTAMP,
    "tobeuseduntiltrsrv" TIMESTAMP,
    "evidencevalueuntil" TIMESTAMP,
    PRIMARY KEY ("cryptoalgid")
);

-- CertOcspResp
CREATE TABLE IF NOT EXISTS "certocspresp" (
    "issuerid" BIGINT NOT NULL,
    "serialnumber" TEXT NOT NULL,
    "certificatebytes" BYTEA,
    "ocspresponsebytes" BYTEA,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("issuerid", "serialnumber")
);

-- UsrCrtNameAttr
CREATE SEQUENCE IF NOT EXISTS usrcrtnameattrid;
CREATE TABLE IF NOT EXISTS "usrcrtnameattr" (
    "usrcrtnameattrid" BIGINT NOT NULL DEFAULT nextval('usrcrtnameattrid'),
    "oid" TEXT,
    "name" TEXT,
    PRIMARY KEY ("usrcrtnameattrid")
);

-- Notification
CREATE SEQUENCE IF NOT EXISTS notificationid;
CREATE TABLE IF NOT EXISTS "notification" (
    "notificationid" BIGINT NOT NULL DEFAULT nextval('notificationid'),
    "orgid" BIGINT,
    "useridid" BIGINT,
    "genericusergroupid" BIGINT,
    "notificationtype" TEXT,
    "content" TEXT,
    "datecreated" TIMESTAMP,
    "readdate" TIMESTAMP,
    PRIMARY KEY ("notificationid")
);

-- PeriodicCheck
CREATE SEQUENCE IF NOT EXISTS periodiccheckid;
CREATE TABLE IF NOT EXISTS "periodiccheck" (
    "periodiccheckid" BIGINT NOT NULL DEFAULT nextval('periodiccheckid'),
    "orgid" BIGINT,
    "useridid" BIGINT,
    "lastcheck" TIMESTAMP,
    "emailsentoption" TEXT,
    "customselectednotifications" TEXT,
    "reminderfrequency" BIGINT,
    "reminderintervalindays" BIGINT,
    PRIMARY KEY ("periodiccheckid")
);

-- NotificationConf
CREATE SEQUENCE IF NOT EXISTS notificationconfid;
CREATE TABLE IF NOT EXISTS "notificationconf" (
    "notificationconfid" BIGINT NOT NULL DEFAULT nextval('notificationconfid'),
    "orgid" BIGINT,
    "notificationtype" TEXT,
    "active" INTEGER,
    PRIMARY KEY ("notificationconfid")
);

-- XaipCont
CREATE SEQUENCE IF NOT EXISTS xaipcontid;
CREATE TABLE IF NOT EXISTS "xaipcont" (
    "xaipcontid" BIGINT NOT NULL DEFAULT nextval('xaipcontid'),
    "aoid" TEXT,
    "version" INTEGER,
    "xaip" BYTEA,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("xaipcontid")
);

-- XaipDataObj
CREATE SEQUENCE IF NOT EXISTS xaipdataobjid;
CREATE TABLE IF NOT EXISTS "xaipdataobj" (
    "xaipdataobjid" BIGINT NOT NULL DEFAULT nextval('xaipdataobjid'),
    "xaipcontid" BIGINT,
    "dataobjectid" TEXT,
    "content" BYTEA,
    PRIMARY KEY ("xaipdataobjid")
);

-- XaipMetaDataCat
CREATE SEQUENCE IF NOT EXISTS xaipmetadatacatid;
CREATE TABLE IF NOT EXISTS "xaipmetadatacat" (
    "xaipmetadatacatid" BIGINT NOT NULL DEFAULT nextval('xaipmetadatacatid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("xaipmetadatacatid")
);

-- XaipMetaDataObj
CREATE SEQUENCE IF NOT EXISTS xaipmetadataobjid;
CREATE TABLE IF NOT EXISTS "xaipmetadataobj" (
    "xaipmetadataobjid" BIGINT NOT NULL DEFAULT nextval('xaipmetadataobjid'),
    "xaipcontid" BIGINT,
    "metadataobjectid" TEXT,
    "xaipmetadatacatid" BIGINT,
    "content" BYTEA,
    PRIMARY KEY ("xaipmetadataobjid")
);

-- ActiveSoftSign
CREATE SEQUENCE IF NOT EXISTS activesoftsignid;
CREATE TABLE IF NOT EXISTS "activesoftsign" (
    "activesoftsignid" BIGINT NOT NULL DEFAULT nextval('activesoftsignid'),
    "softkey" BYTEA,
    "orgid" BIGINT,
    PRIMARY KEY ("activesoftsignid")
);

-- AutoSigPos
CREATE SEQUENCE IF NOT EXISTS autosigposid;
CREATE TABLE IF NOT EXISTS "autosigpos" (
    "autosigposid" BIGINT NOT NULL DEFAULT nextval('autosigposid'),
    "autoseal" INTEGER,
    "pagemode" TEXT,
    "searchphrase" TEXT,
    "signername" TEXT,
    "teasertext" TEXT,
    "templateid" BIGINT,
    "templatekeyword" INTEGER,
    "wflactiontypeid" BIGINT,
    "xalignment" TEXT,
    "yalignment" TEXT,
    "active" INTEGER,
    "autocompletion" INTEGER,
    "createddate" TIMESTAMP,
    "findall" INTEGER,
    "flag" INTEGER,
    "modifieddate" TIMESTAMP,
    "modifieduserid" BIGINT,
    "orgid" BIGINT,
    "pageindices" TEXT,
    "priority" BIGINT,
    "shortname" TEXT,
    "signerfirstname" TEXT,
    "signerinput" TEXT,
    "signerlastname" TEXT,
    "userid" BIGINT,
    "workflowstepid" BIGINT,
    PRIMARY KEY ("autosigposid")
);

-- BulkSignProcess
CREATE SEQUENCE IF NOT EXISTS bulksignprocessid;
CREATE TABLE IF NOT EXISTS "bulksignprocess" (
    "bulksignprocessid" BIGINT NOT NULL DEFAULT nextval('bulksignprocessid'),
    "portfolioid" BIGINT,
    "signerdata" BYTEA,
    PRIMARY KEY ("bulksignprocessid")
);

-- BulkSignatureProcessStepSigner
CREATE TABLE IF NOT EXISTS "bulksignatureprocessstepsigner" (
    "bulksignprocessid" BIGINT,
    "wflpfstepsignerid" BIGINT
);

-- CertServiceMgr
CREATE SEQUENCE IF NOT EXISTS certservicemgrid;
CREATE TABLE IF NOT EXISTS "certservicemgr" (
    "certservicemgrid" BIGINT NOT NULL DEFAULT nextval('certservicemgrid'),
    "csmclientid" BIGINT,
    "csmpassword" TEXT,
    "csmurl" TEXT,
    "csmuser" TEXT,
    "signunitid" BIGINT,
    "orgid" BIGINT,
    PRIMARY KEY ("certservicemgrid")
);

-- Component
CREATE SEQUENCE IF NOT EXISTS componentid;
CREATE TABLE IF NOT EXISTS "component" (
    "componentid" BIGINT NOT NULL DEFAULT nextval('componentid'),
    "name" TEXT,
    "description" TEXT,
    "componenttype" TEXT,
    PRIMARY KEY ("componentid")
);

-- DataItem
CREATE SEQUENCE IF NOT EXISTS dataitemid;
CREATE TABLE IF NOT EXISTS "dataitem" (
    "dataitemid" BIGINT NOT NULL DEFAULT nextval('dataitemid'),
    "description" TEXT,
    "name" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("dataitemid")
);

-- DataItemAccess
CREATE SEQUENCE IF NOT EXISTS dataitemaccessid;
CREATE TABLE IF NOT EXISTS "dataitemaccess" (
    "dataitemaccessid" BIGINT NOT NULL DEFAULT nextval('dataitemaccessid'),
    "dataitemid" BIGINT,
    "usergroupid" BIGINT,
    PRIMARY KEY ("dataitemaccessid")
);

-- Field
CREATE SEQUENCE IF NOT EXISTS fieldid;
CREATE TABLE IF NOT EXISTS "field" (
    "fieldid" BIGINT NOT NULL DEFAULT nextval('fieldid'),
    "datatypeid" BIGINT,
    "fieldtype" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("fieldid")
);

-- FieldOption
CREATE SEQUENCE IF NOT EXISTS fieldoptionid;
CREATE TABLE IF NOT EXISTS "fieldoption" (
    "fieldoptionid" BIGINT NOT NULL DEFAULT nextval('fieldoptionid'),
    "fieldid" BIGINT,
    "name" TEXT,
    "value" TEXT,
    "sequence" INTEGER,
    PRIMARY KEY ("fieldoptionid")
);

-- Form
CREATE SEQUENCE IF NOT EXISTS formid;
CREATE TABLE IF NOT EXISTS "form" (
    "formid" BIGINT NOT NULL DEFAULT nextval('formid'),
    "orgid" BIGINT,
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("formid")
);

-- FormComponent
CREATE SEQUENCE IF NOT EXISTS formcomponentid;
CREATE TABLE IF NOT EXISTS "formcomponent" (
    "formcomponentid" BIGINT NOT NULL DEFAULT nextval('formcomponentid'),
    "componentid" BIGINT,
    "fielddefinitionid" BIGINT,
    "fieldid" BIGINT,
    "formid" BIGINT,
    "name" TEXT,
    "required" INTEGER,
    "sequence" INTEGER,
    PRIMARY KEY ("formcomponentid")
);

-- FormFieldValue
CREATE SEQUENCE IF NOT EXISTS formfieldvalueid;
CREATE TABLE IF NOT EXISTS "formfieldvalue" (
    "formfieldvalueid" BIGINT NOT NULL DEFAULT nextval('formfieldvalueid'),
    "binaryvalue" BYTEA,
    "componentid" BIGINT,
    "filecontent" BYTEA,
    "formid" BIGINT,
    "forminstanceid" BIGINT,
    "sequence" INTEGER,
    "value" TEXT,
    PRIMARY KEY ("formfieldvalueid")
);

-- FormInstance
CREATE SEQUENCE IF NOT EXISTS forminstanceid;
CREATE TABLE IF NOT EXISTS "forminstance" (
    "forminstanceid" BIGINT NOT NULL DEFAULT nextval('forminstanceid'),
    "formid" BIGINT,
    "createdby" BIGINT,
    PRIMARY KEY ("forminstanceid")
);

-- FormSection
CREATE SEQUENCE IF NOT EXISTS formsectionid;
CREATE TABLE IF NOT EXISTS "formsection" (
    "formsectionid" BIGINT NOT NULL DEFAULT nextval('formsectionid'),
    "formid" BIGINT,
    "name" TEXT,
    "sequence" INTEGER,
    PRIMARY KEY ("formsectionid")
);

-- FormSectionComp
CREATE SEQUENCE IF NOT EXISTS formsectioncompid;
CREATE TABLE IF NOT EXISTS "formsectioncomp" (
    "formsectioncompid" BIGINT NOT NULL DEFAULT nextval('formsectioncompid'),
    "formsectionid" BIGINT,
    "formcomponentid" BIGINT,
    "sequence" INTEGER,
    PRIMARY KEY ("formsectioncompid")
);

-- FormWorkflowStep
CREATE SEQUENCE IF NOT EXISTS formworkflowstepid;
CREATE TABLE IF NOT EXISTS "formworkflowstep" (
    "formworkflowstepid" BIGINT NOT NULL DEFAULT nextval('formworkflowstepid'),
    "formid" BIGINT,
    "sequence" INTEGER,
    "workflowstepid" BIGINT,
    PRIMARY KEY ("formworkflowstepid")
);

-- FormWorkflPfStep
CREATE SEQUENCE IF NOT EXISTS formworkflpfstepid;
CREATE TABLE IF NOT EXISTS "formworkflpfstep" (
    "formworkflpfstepid" BIGINT NOT NULL DEFAULT nextval('formworkflpfstepid'),
    "sequence" INTEGER,
    "formid" BIGINT,
    "forminstanceid" BIGINT,
    "workflpfstepid" BIGINT,
    PRIMARY KEY ("formworkflpfstepid")
);

-- IdentifiedUser
CREATE SEQUENCE IF NOT EXISTS identifieduserid;
CREATE TABLE IF NOT EXISTS "identifieduser" (
    "identifieduserid" BIGINT NOT NULL DEFAULT nextval('identifieduserid'),
    "signmeidentityid" BIGINT,
    "emailaddress" TEXT,
    "externaluserid" BIGINT,
    "identityid" TEXT,
    "orgid" BIGINT,
    "useridid" BIGINT,
    "validuntil" TIMESTAMP,
    "identusertype" INTEGER,
    "firstname" TEXT,
    "lastname" TEXT,
    "birthdate" TIMESTAMP,
    "lastupdate" TIMESTAMP,
    "searchtext" TEXT,
    "filtervalue" TEXT,
    PRIMARY KEY ("identifieduserid")
);

-- IdentUserType
CREATE SEQUENCE IF NOT EXISTS identusertypeid;
CREATE TABLE IF NOT EXISTS "identusertype" (
    "identusertypeid" BIGINT NOT NULL DEFAULT nextval('identusertypeid'),
    "name" TEXT,
    PRIMARY KEY ("identusertypeid")
);

-- IdentVerifyHstry
CREATE SEQUENCE IF NOT EXISTS identverifyhstryid;
CREATE TABLE IF NOT EXISTS "identverifyhstry" (
    "identverifyhstryid" BIGINT NOT NULL DEFAULT nextval('identverifyhstryid'),
    "identificationid" TEXT,
    "identificationtype" TEXT,
    "clientaddress" TEXT,
    "datevalid" TIMESTAMP,
    "orgid" BIGINT,
    "startdate" TIMESTAMP,
    "useragent" TEXT,
    "userid" BIGINT,
    "useridid" BIGINT,
    "username" TEXT,
    "department" TEXT,
    "emailaddress" TEXT,
    "firstname" TEXT,
    "lastname" TEXT,
    "remsigprovtypeid" BIGINT,
    PRIMARY KEY ("identverifyhstryid")
);

-- IncrHashTree
CREATE SEQUENCE IF NOT EXISTS incrhashtreeid;
CREATE TABLE IF NOT EXISTS "incrhashtree" (
    "incrhashtreeid" BIGINT NOT NULL DEFAULT nextval('incrhashtreeid'),
    "orgid" BIGINT,
    "roothash" BYTEA,
    PRIMARY KEY ("incrhashtreeid")
);

-- Language
CREATE SEQUENCE IF NOT EXISTS languageid;
CREATE TABLE IF NOT EXISTS "language" (
    "languageid" BIGINT NOT NULL DEFAULT nextval('languageid'),
    "code" TEXT,
    "englishname" TEXT,
    "germanname" TEXT,
    "name" TEXT,
    PRIMARY KEY ("languageid")
);

-- The languages by LanguageDao's index and ISO 639-1 code, with their English and German names
INSERT INTO "language" ("languageid", "code", "englishname", "germanname", "name") VALUES
    (1, 'aa', 'Afar', 'Afar', 'Afar'),
    (2, 'ab', 'Abkhazian', 'Abchasisch', 'Abkhazian'),
    (3, 'ae', 'Avestan', 'Avestisch', 'Avestan'),
    (4, 'af', 'Afrikaans', 'Afrikaans', 'Afrikaans'),
    (5, 'ak', 'Akan', 'Akan', 'Akan'),
    (6, 'am', 'Amharic', 'Amharisch', 'Amharic'),
    (7, 'an', 'Aragonese', 'Aragonesisch', 'Aragonese'),
    (8, 'ar', 'Arabic', 'Arabisch', 'Arabic'),
    (9, 'as', 'Assamese', 'Assamesisch', 'Assamese'),
    (10, 'av', 'Avaric', 'Awarisch', 'Avaric'),
    (11, 'ay', 'Aymara', 'Aymara', 'Aymara'),
    (12, 'az', 'Azerbaijani', 'Aserbaidschanisch', 'Azerbaijani'),
    (13, 'ba', 'Bashkir', 'Baschkirisch', 'Bashkir'),
    (14, 'be', 'Belarusian', 'Belarussisch', 'Belarusian'),
    (15, 'bg', 'Bulgarian', 'Bulgarisch', 'Bulgarian'),
    (16, 'bh', 'Bihari', 'Biharisch', 'Bihari'),
    (17, 'bi', 'Bislama', 'Bislama', 'Bislama'),
    (18, 'bm', 'Bambara', 'Bambara', 'Bambara'),
    (19, 'bn', 'Bangla', 'Bengalisch', 'Bangla'),
    (20, 'bo', 'Tibetan', 'Tibetisch', 'Tibetan'),
    (21, 'br', 'Breton', 'Bretonisch', 'Breton'),
    (22, 'bs', 'Bosnian', 'Bosnisch', 'Bosnian'),
    (23, 'ca', 'Catalan', 'Katalanisch', 'Catalan'),
    (24, 'ce', 'Chechen', 'Tschetschenisch', 'Chechen'),
    (25, 'ch', 'Chamorro', 'Chamorro', 'Chamorro'),
    (26, 'co', 'Corsican', 'Korsisch', 'Corsican'),
    (27, 'cr', 'Cree', 'Cree', 'Cree'),
    (28, 'cs', 'Czech', 'Tschechisch', 'Czech'),
    (29, 'cu', 'Church Slavic', 'Kirchenslawisch', 'Church Slavic'),
    (30, 'cv', 'Chuvash', 'Tschuwaschisch', 'Chuvash'),
    (31, 'cy', 'Welsh', 'Walisisch', 'Welsh'),
    (32, 'da', 'Danish', 'Dänisch', 'Danish'),
    (33, 'de', 'German', 'Deutsch', 'German'),
    (34, 'dv', 'Divehi', 'Dhivehi', 'Divehi'),
    (35, 'dz', 'Dzongkha', 'Dzongkha', 'Dzongkha'),
    (36, 'ee', 'Ewe', 'Ewe', 'Ewe'),
    (37, 'el', 'Greek', 'Griechisch', 'Greek'),
    (38, 'en', 'English', 'Englisch', 'English'),
    (39, 'eo', 'Esperanto', 'Esperanto', 'Esperanto'),
    (40, 'es', 'Spanish', 'Spanisch', 'Spanish'),
    (41, 'et', 'Estonian', 'Estnisch', 'Estonian'),
    (42, 'eu', 'Basque', 'Baskisch', 'Basque'),
    (43, 'fa', 'Persian', 'Persisch', 'Persian'),
    (44, 'ff', 'Fulah', 'Ful', 'Fulah'),
    (45, 'fi', 'Finnish', 'Finnisch', 'Finnish'),
    (46, 'fj', 'Fijian', 'Fidschi', 'Fijian'),
    (47, 'fo', 'Faroese', 'Färöisch', 'Faroese'),
    (48, 'fr', 'French', 'Französisch', 'French'),
    (49, 'fy', 'Western Frisian', 'Westfriesisch', 'Western Frisian'),
    (50, 'ga', 'Irish', 'Irisch', 'Irish'),
    (51, 'gd', 'Scottish Gaelic', 'Gälisch (Schottland)', 'Scottish Gaelic'),
    (52, 'gl', 'Galician', 'Galicisch', 'Galician'),
    (53, 'gn', 'Guarani', 'Guaraní', 'Guarani'),
    (54, 'gu', 'Gujarati', 'Gujarati', 'Gujarati'),
    (55, 'gv', 'Manx', 'Manx', 'Manx'),
    (56, 'ha', 'Hausa', 'Haussa', 'Hausa'),
    (57, 'he', 'Hebrew', 'Hebräisch', 'Hebrew'),
    (58, 'hi', 'Hindi', 'Hindi', 'Hindi'),
    (59, 'ho', 'Hiri Motu', 'Hiri-Motu', 'Hiri Motu'),
    (60, 'hr', 'Croatian', 'Kroatisch', 'Croatian'),
    (61, 'ht', 'Haitian Creole', 'Haiti-Kreolisch', 'Haitian Creole'),
    (62, 'hu', 'Hungarian', 'Ungarisch', 'Hungarian'),
    (63, 'hy', 'Armenian', 'Armenisch', 'Armenian'),
    (64, 'hz', 'Herero', 'Herero', 'Herero'),
    (65, 'ia', 'Interlingua', 'Interlingua', 'Interlingua'),
    (66, 'id', 'Indonesian', 'Indonesisch', 'Indonesian'),
    (67, 'ie', 'Interlingue', 'Interlingue', 'Interlingue'),
    (68, 'ig', 'Igbo', 'Igbo', 'Igbo'),
    (69, 'ii', 'Sichuan Yi', 'Yi', 'Sichuan Yi'),
    (70, 'ik', 'Inupiaq', 'Inupiak', 'Inupiaq'),
    (71, 'io', 'Ido', 'Ido', 'Ido'),
    (72, 'is', 'Icelandic', 'Isländisch', 'Icelandic'),
    (73, 'it', 'Italian', 'Italienisch', 'Italian'),
    (74, 'iu', 'Inuktitut', 'Inuktitut', 'Inuktitut'),
    (75, 'ja', 'Japanese', 'Japanisch', 'Japanese'),
    (76, 'jv', 'Javanese', 'Javanisch', 'Javanese'),
    (77, 'ka', 'Georgian', 'Georgisch', 'Georgian'),
    (78, 'kg', 'Kongo', 'Kongolesisch', 'Kongo'),
    (79, 'ki', 'Kikuyu', 'Kikuyu', 'Kikuyu'),
    (80, 'kj', 'Kuanyama', 'Kwanyama', 'Kuanyama'),
    (81, 'kk', 'Kazakh', 'Kasachisch', 'Kazakh'),
    (82, 'kl', 'Kalaallisut', 'Grönländisch', 'Kalaallisut'),
    (83, 'km', 'Khmer', 'Khmer', 'Khmer'),
    (84, 'kn', 'Kannada', 'Kannada', 'Kannada'),
    (85, 'ko', 'Korean', 'Koreanisch', 'Korean'),
    (86, 'kr', 'Kanuri', 'Kanuri', 'Kanuri'),
    (87, 'ks', 'Kashmiri', 'Kaschmiri', 'Kashmiri'),
    (88, 'ku', 'Kurdish', 'Kurdisch', 'Kurdish'),
    (89, 'kv', 'Komi', 'Komi', 'Komi'),
    (90, 'kw', 'Cornish', 'Kornisch', 'Cornish'),
    (91, 'ky', 'Kyrgyz', 'Kirgisisch', 'Kyrgyz'),
    (92, 'la', 'Latin', 'Latein', 'Latin'),
    (93, 'lb', 'Luxembourgish', 'Luxemburgisch', 'Luxembourgish'),
    (94, 'lg', 'Ganda', 'Ganda', 'Ganda'),
    (95, 'li', 'Limburgish', 'Limburgisch', 'Limburgish'),
    (96, 'ln', 'Lingala', 'Lingala', 'Lingala'),
    (97, 'lo', 'Lao', 'Laotisch', 'Lao'),
    (98, 'lt', 'Lithuanian', 'Litauisch', 'Lithuanian'),
    (99, 'lu', 'Luba-Katanga', 'Luba-Katanga', 'Luba-Katanga'),
    (100, 'lv', 'Latvian', 'Lettisch', 'Latvian'),
    (101, 'mg', 'Malagasy', 'Malagasy', 'Malagasy'),
    (102, 'mh', 'Marshallese', 'Marschallesisch', 'Marshallese'),
    (103, 'mi', 'Maori', 'Maori', 'Maori'),
    (104, 'mk', 'Macedonian', 'Mazedonisch', 'Macedonian'),
    (105, 'ml', 'Malayalam', 'Malayalam', 'Malayalam'),
    (106, 'mn', 'Mongolian', 'Mongolisch', 'Mongolian'),
    (107, 'mr', 'Marathi', 'Marathi', 'Marathi'),
    (108, 'ms', 'Malay', 'Malaiisch', 'Malay'),
    (109, 'mt', 'Maltese', 'Maltesisch', 'Maltese'),
    (110, 'my', 'Burmese', 'Birmanisch', 'Burmese'),
    (111, 'na', 'Nauru', 'Nauruisch', 'Nauru'),
    (112, 'nb', 'Norwegian Bokmål', 'Norwegisch (Bokmål)', 'Norwegian Bokmål'),
    (113, 'nd', 'North Ndebele', 'Nord-Ndebele', 'North Ndebele'),
    (114, 'ne', 'Nepali', 'Nepalesisch', 'Nepali'),
    (115, 'ng', 'Ndonga', 'Ndonga', 'Ndonga'),
    (116, 'nl', 'Dutch', 'Niederländisch', 'Dutch'),
    (117, 'nn', 'Norwegian Nynorsk', 'Norwegisch (Nynorsk)', 'Norwegian Nynorsk'),
    (118, 'no', 'Norwegian', 'Norwegisch', 'Norwegian'),
    (119, 'nr', 'South Ndebele', 'Süd-Ndebele', 'South Ndebele'),
    (120, 'nv', 'Navajo', 'Navajo', 'Navajo'),
    (121, 'ny', 'Nyanja', 'Nyanja', 'Nyanja'),
    (122, 'oc', 'Occitan', 'Okzitanisch', 'Occitan'),
    (123, 'oj', 'Ojibwa', 'Ojibwa', 'Ojibwa'),
    (124, 'om', 'Oromo', 'Oromo', 'Oromo'),
    (125, 'or', 'Odia', 'Oriya', 'Odia'),
    (126, 'os', 'Ossetic', 'Ossetisch', 'Ossetic'),
    (127, 'pa', 'Punjabi', 'Punjabi', 'Punjabi'),
    (128, 'pi', 'Pali', 'Pali', 'Pali'),
    (129, 'pl', 'Polish', 'Polnisch', 'Polish'),
    (130, 'ps', 'Pashto', 'Paschtu', 'Pashto'),
    (131, 'pt', 'Portuguese', 'Portugiesisch', 'Portuguese'),
    (132, 'qu', 'Quechua', 'Quechua', 'Quechua'),
    (133, 'rm', 'Romansh', 'Rätoromanisch', 'Romansh'),
    (134, 'rn', 'Rundi', 'Rundi', 'Rundi'),
    (135, 'ro', 'Romanian', 'Rumänisch', 'Romanian'),
    (136, 'ru', 'Russian', 'Russisch', 'Russian'),
    (137, 'rw', 'Kinyarwanda', 'Kinyarwanda', 'Kinyarwanda'),
    (138, 'sa', 'Sanskrit', 'Sanskrit', 'Sanskrit'),
    (139, 'sc', 'Sardinian', 'Sardisch', 'Sardinian'),
    (140, 'sd', 'Sindhi', 'Sindhi', 'Sindhi'),
    (141, 'se', 'Northern Sami', 'Nordsamisch', 'Northern Sami'),
    (142, 'sg', 'Sango', 'Sango', 'Sango'),
    (143, 'si', 'Sinhala', 'Singhalesisch', 'Sinhala'),
    (144, 'sk', 'Slovak', 'Slowakisch', 'Slovak'),
    (145, 'sl', 'Slovenian', 'Slowenisch', 'Slovenian'),
    (146, 'sm', 'Samoan', 'Samoanisch', 'Samoan'),
    (147, 'sn', 'Shona', 'Shona', 'Shona'),
    (148, 'so', 'Somali', 'Somali', 'Somali'),
    (149, 'sq', 'Albanian', 'Albanisch', 'Albanian'),
    (150, 'sr', 'Serbian', 'Serbisch', 'Serbian'),
    (151, 'ss', 'Swati', 'Swazi', 'Swati'),
    (152, 'st', 'Southern Sotho', 'Süd-Sotho', 'Southern Sotho'),
    (153, 'su', 'Sundanese', 'Sundanesisch', 'Sundanese'),
    (154, 'sv', 'Swedish', 'Schwedisch', 'Swedish'),
    (155, 'sw', 'Swahili', 'Suaheli', 'Swahili'),
    (156, 'ta', 'Tamil', 'Tamil', 'Tamil'),
    (157, 'te', 'Telugu', 'Telugu', 'Telugu'),
    (158, 'tg', 'Tajik', 'Tadschikisch', 'Tajik'),
    (159, 'th', 'Thai', 'Thailändisch', 'Thai'),
    (160, 'ti', 'Tigrinya', 'Tigrinya', 'Tigrinya'),
    (161, 'tk', 'Turkmen', 'Turkmenisch', 'Turkmen'),
    (162, 'tl', 'Tagalog', 'Tagalog', 'Tagalog'),
    (163, 'tn', 'Tswana', 'Tswana', 'Tswana'),
    (164, 'to', 'Tongan', 'Tongaisch', 'Tongan'),
    (165, 'tr', 'Turkish', 'Türkisch', 'Turkish'),
    (166, 'ts', 'Tsonga', 'Tsonga', 'Tsonga'),
    (167, 'tt', 'Tatar', 'Tatarisch', 'Tatar'),
    (168, 'tw', 'Twi', 'Twi', 'Twi'),
    (169, 'ty', 'Tahitian', 'Tahitisch', 'Tahitian'),
    (170, 'ug', 'Uyghur', 'Uigurisch', 'Uyghur'),
    (171, 'uk', 'Ukrainian', 'Ukrainisch', 'Ukrainian'),
    (172, 'ur', 'Urdu', 'Urdu', 'Urdu'),
    (173, 'uz', 'Uzbek', 'Usbekisch', 'Uzbek'),
    (174, 've', 'Venda', 'Venda', 'Venda'),
    (175, 'vi', 'Vietnamese', 'Vietnamesisch', 'Vietnamese'),
    (176, 'vo', 'Volapük', 'Volapük', 'Volapük'),
    (177, 'wa', 'Walloon', 'Wallonisch', 'Walloon'),
    (178, 'wo', 'Wolof', 'Wolof', 'Wolof'),
    (179, 'xh', 'Xhosa', 'Xhosa', 'Xhosa'),
    (180, 'yi', 'Yiddish', 'Jiddisch', 'Yiddish'),
    (181, 'yo', 'Yoruba', 'Yoruba', 'Yoruba'),
    (182, 'za', 'Zhuang', 'Zhuang', 'Zhuang'),
    (183, 'zh', 'Chinese', 'Chinesisch', 'Chinese'),
    (184, 'zu', 'Zulu', 'Zulu', 'Zulu')
ON CONFLICT DO NOTHING;

-- MailAdminConfig
CREATE SEQUENCE IF NOT EXISTS mailadminconfigid;
CREATE TABLE IF NOT EXISTS "mailadminconfig" (
    "mailadminconfigid" BIGINT NOT NULL DEFAULT nextval('mailadminconfigid'),
    "password" TEXT,
    "fromaddress" TEXT,
    "fromaddressprop" TEXT,
    "mininterval" INTEGER,
    "minintervalprop" INTEGER,
    "oauthid" BIGINT,
    "ocsperrintv" INTEGER,
    "ocsperrintvprop" INTEGER,
    "orgid" BIGINT,
    "provider" TEXT,
    "providerprop" TEXT,
    "prvauthpwd" TEXT,
    "prvauthpwdprop" TEXT,
    "prvauthuser" TEXT,
    "prvauthuserprop" TEXT,
    "prvplaintext" INTEGER,
    "prvplaintextprop" INTEGER,
    "prvport" INTEGER,
    "prvportprop" INTEGER,
    "prvstarttls" INTEGER,
    "prvstarttlsprop" INTEGER,
    "prvtls" INTEGER,
    "prvtlsprop" INTEGER,
    "replytoaddress" TEXT,
    "replytoaddressprop" TEXT,
    "senderrormail" INTEGER,
    "senderrormailprop" INTEGER,
    "sendtotimeout" INTEGER,
    "sendtotimeoutprop" INTEGER,
    "startsendmail" INTEGER,
    "startsendmailprop" INTEGER,
    "toaddress" TEXT,
    "toaddressprop" TEXT,
    "username" TEXT,
    PRIMARY KEY ("mailadminconfigid")
);

-- OcspType
CREATE SEQUENCE IF NOT EXISTS ocsptypeid;
CREATE TABLE IF NOT EXISTS "ocsptype" (
    "ocsptypeid" BIGINT NOT NULL DEFAULT nextval('ocsptypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("ocsptypeid")
);

-- Org
CREATE SEQUENCE IF NOT EXISTS orgid;
CREATE TABLE IF NOT EXISTS "org" (
    "orgid" BIGINT NOT NULL DEFAULT nextval('orgid'),
    "name" TEXT,
    "parentid" BIGINT,
    "shortname" TEXT,
    "description" TEXT,
    PRIMARY KEY ("orgid")
);

-- OrgCACheckConf
CREATE SEQUENCE IF NOT EXISTS orgcacheckconfid;
CREATE TABLE IF NOT EXISTS "orgcacheckconf" (
    "orgcacheckconfid" BIGINT NOT NULL DEFAULT nextval('orgcacheckconfid'),
    "orgid" BIGINT,
    "trustedcaid" BIGINT,
    "checkenabled" INTEGER,
    "cachecktype" BIGINT,
    PRIMARY KEY ("orgcacheckconfid")
);

-- OrgConfig
CREATE SEQUENCE IF NOT EXISTS orgconfigid;
CREATE TABLE IF NOT EXISTS "orgconfig" (
    "orgconfigid" BIGINT NOT NULL DEFAULT nextval('orgconfigid'),
    "baseurl" TEXT,
    "orgid" BIGINT,
    "modifiedby" BIGINT,
    "modifieddate" TIMESTAMP,
    "unqidsorgtenants" INTEGER,
    "enabled" INTEGER,
    "impersonationurl" TEXT,
    PRIMARY KEY ("orgconfigid")
);

-- OrgInheritConfig
CREATE SEQUENCE IF NOT EXISTS orginheritconfigid;
CREATE TABLE IF NOT EXISTS "orginheritconfig" (
    "orginheritconfigid" BIGINT NOT NULL DEFAULT nextval('orginheritconfigid'),
    "configname" TEXT,
    "editable" INTEGER,
    "orgid" BIGINT,
    "priority" BIGINT,
    "value" TEXT,
    "visible" INTEGER,
    "checkboxvisible" INTEGER,
    "customized" INTEGER,
    "inheritancemode" BIGINT,
    "orginherittypeid" BIGINT,
    "readinherited" INTEGER,
    "version" BIGINT,
    "writeinherited" INTEGER,
    PRIMARY KEY ("orginheritconfigid")
);

-- OrgInheritType
CREATE SEQUENCE IF NOT EXISTS orginherittypeid;
CREATE TABLE IF NOT EXISTS "orginherittype" (
    "orginherittypeid" BIGINT NOT NULL DEFAULT nextval('orginherittypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("orginherittypeid")
);

-- OrgLTAAccess
CREATE SEQUENCE IF NOT EXISTS orgltaaccessid;
CREATE TABLE IF NOT EXISTS "orgltaaccess" (
    "orgltaaccessid" BIGINT NOT NULL DEFAULT nextval('orgltaaccessid'),
    "ltaaccess" TEXT,
    "orgid" BIGINT,
    "groupname" TEXT,
    PRIMARY KEY ("orgltaaccessid")
);

-- OrgRestriction
CREATE SEQUENCE IF NOT EXISTS orgrestrictionid;
CREATE TABLE IF NOT EXISTS "orgrestriction" (
    "orgrestrictionid" BIGINT NOT NULL DEFAULT nextval('orgrestrictionid'),
    "maxsecsignids" BIGINT,
    "maxsecsignusers" BIGINT,
    "maxusers" BIGINT,
    "orgid" BIGINT,
    "restrictiontype" TEXT,
    PRIMARY KEY ("orgrestrictionid")
);

-- OrgSchedule
CREATE SEQUENCE IF NOT EXISTS orgscheduleid;
CREATE TABLE IF NOT EXISTS "orgschedule" (
    "orgscheduleid" BIGINT NOT NULL DEFAULT nextval('orgscheduleid'),
    "active" INTEGER,
    "name" TEXT,
    "orgid" BIGINT,
    "serverprocess" TEXT,
    "description" TEXT,
    PRIMARY KEY ("orgscheduleid")
);

-- OrgThemeColor
CREATE SEQUENCE IF NOT EXISTS orgthemecolorid;
CREATE TABLE IF NOT EXISTS "orgthemecolor" (
    "orgthemecolorid" BIGINT NOT NULL DEFAULT nextval('orgthemecolorid'),
    "name" TEXT,
    "orgid" BIGINT,
    "value" TEXT,
    PRIMARY KEY ("orgthemecolorid")
);

-- OrgThemeFont
CREATE SEQUENCE IF NOT EXISTS orgthemefontid;
CREATE TABLE IF NOT EXISTS "orgthemefont" (
    "orgthemefontid" BIGINT NOT NULL DEFAULT nextval('orgthemefontid'),
    "fontfile" BYTEA,
    "fontstyle" TEXT,
    "fontweight" INTEGER,
    "name" TEXT,
    "data" BYTEA,
    "description" TEXT,
    "fonttype" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("orgthemefontid")
);

-- OrgThemeImage
CREATE SEQUENCE IF NOT EXISTS orgthemeimageid;
CREATE TABLE IF NOT EXISTS "orgthemeimage" (
    "orgthemeimageid" BIGINT NOT NULL DEFAULT nextval('orgthemeimageid'),
    "data" BYTEA,
    "mimetype" TEXT,
    "name" TEXT,
    "description" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("orgthemeimageid")
);

-- OrgThemeStyle
CREATE SEQUENCE IF NOT EXISTS orgthemestyleid;
CREATE TABLE IF NOT EXISTS "orgthemestyle" (
    "orgthemestyleid" BIGINT NOT NULL DEFAULT nextval('orgthemestyleid'),
    "color" TEXT,
    "fontsize" TEXT,
    "fontweight" TEXT,
    "orgid" BIGINT,
    "stylename" TEXT,
    PRIMARY KEY ("orgthemestyleid")
);

-- OrgThemeText
CREATE SEQUENCE IF NOT EXISTS orgthemetextid;
CREATE TABLE IF NOT EXISTS "orgthemetext" (
    "orgthemetextid" BIGINT NOT NULL DEFAULT nextval('orgthemetextid'),
    "languagecode" TEXT,
    "linkid" BIGINT,
    "linktextid" BIGINT,
    "name" TEXT,
    "positionid" INTEGER,
    "primarytextid" BIGINT,
    "secondarytextid" BIGINT,
    "textid" BIGINT,
    "orgid" BIGINT,
    PRIMARY KEY ("orgthemetextid")
);

-- PFViewSettings
CREATE SEQUENCE IF NOT EXISTS pfviewsettingsid;
CREATE TABLE IF NOT EXISTS "pfviewsettings" (
    "pfviewsettingsid" BIGINT NOT NULL DEFAULT nextval('pfviewsettingsid'),
    "createddate" TIMESTAMP,
    "details" TEXT,
    "downloadvisible" INTEGER,
    "generalinfovisible" INTEGER,
    "portfolioid" BIGINT,
    "publicaccessible" INTEGER,
    "sharevisible" INTEGER,
    "signatoriesvisible" INTEGER,
    "title" TEXT,
    "viewtype" TEXT,
    "previewvisible" INTEGER,
    "type" TEXT,
    "viewtypekey" TEXT,
    PRIMARY KEY ("pfviewsettingsid")
);

-- QRCodeView
CREATE SEQUENCE IF NOT EXISTS qrcodeviewid;
CREATE TABLE IF NOT EXISTS "qrcodeview" (
    "qrcodeviewid" BIGINT NOT NULL DEFAULT nextval('qrcodeviewid'),
    "key" TEXT,
    "title" TEXT,
    "version" TEXT,
    "viewtype" TEXT,
    "details" TEXT,
    PRIMARY KEY ("qrcodeviewid")
);

-- RemoteSigHstry
CREATE SEQUENCE IF NOT EXISTS remotesighstryid;
CREATE TABLE IF NOT EXISTS "remotesighstry" (
    "remotesighstryid" BIGINT NOT NULL DEFAULT nextval('remotesighstryid'),
    "userid" BIGINT,
    "actiontypeid" INTEGER,
    "certificatename" TEXT,
    "department" TEXT,
    "emailaddress" TEXT,
    "externalloginid" TEXT,
    "firstname" TEXT,
    "hash" TEXT,
    "host" TEXT,
    "ipaddress" TEXT,
    "lastname" TEXT,
    "logtime" TIMESTAMP,
    "logtype" BIGINT,
    "orgid" BIGINT,
    "remotesigprocid" TEXT,
    "remotesigtype" BIGINT,
    "signaturetype" TEXT,
    "transactid" TEXT,
    "useridid" BIGINT,
    "username" TEXT,
    "portfolioid" BIGINT,
    "stepid" BIGINT,
    "documentid" BIGINT,
    "documentname" TEXT,
    "browser" TEXT,
    PRIMARY KEY ("remotesighstryid")
);

-- RemoteSigProv
CREATE SEQUENCE IF NOT EXISTS remotesigprovid;
CREATE TABLE IF NOT EXISTS "remotesigprov" (
    "remotesigprovid" BIGINT NOT NULL DEFAULT nextval('remotesigprovid'),
    "accounthost" TEXT,
    "accountpath" TEXT,
    "active" INTEGER,
    "apibaseurl" TEXT,
    "baseurl" TEXT,
    "certificate" BYTEA,
    "clientid" TEXT,
    "clientsecret" TEXT,
    "cms" INTEGER,
    "defaultauthid" TEXT,
    "httpbasicauthpwd" TEXT,
    "httpbasicauthuser" TEXT,
    "keystore" BYTEA,
    "keystorepassword" BYTEA,
    "language" TEXT,
    "mabwellknownurl" TEXT,
    "name" TEXT,
    "pades" INTEGER,
    "partneraccount" TEXT,
    "partneraccountpwd" TEXT,
    "password" TEXT,
    "pendingendpoint" TEXT,
    "profile" TEXT,
    "providerid" BIGINT,
    "providertype" INTEGER,
    "redirecturi" TEXT,
    "redirecturl" TEXT,
    "sealing" INTEGER,
    "servicepassword" TEXT,
    "serviceurl" TEXT,
    "serviceusername" TEXT,
    "signendpoint" TEXT,
    "signunit" TEXT,
    "signunitid" BIGINT,
    "subject" TEXT,
    "timestamp" INTEGER,
    "truststore" BYTEA,
    "type" BIGINT,
    "typeid" BIGINT,
    "url" TEXT,
    "user" TEXT,
    "advancedsignature" INTEGER,
    "digitalseal" INTEGER,
    "euregion" INTEGER,
    "qualifiedsignature" INTEGER,
    "simplesignature" INTEGER,
    "advancedsigallowed" INTEGER,
    "claimedidentity" TEXT,
    "cloudsigcbaseurl" TEXT,
    "cloudsigcaccountid" TEXT,
    "deleted" INTEGER,
    "digsealsigallowed" INTEGER,
    "flag" INTEGER,
    "mabclientid" TEXT,
    "mabclientsecret" TEXT,
    "mabredirecturi" TEXT,
    "orgid" BIGINT,
    "ownerorgid" BIGINT,
    "partnerrole" TEXT,
    "pendingurl" TEXT,
    "prefidentvertype" TEXT,
    "qualsigallowed" INTEGER,
    "remsigprovtypeid" BIGINT,
    "signmeapiurl" TEXT,
    "signmeweburl" TEXT,
    "signurl" TEXT,
    "verifyevidenceurl" TEXT,
    PRIMARY KEY ("remotesigprovid")
);

-- RemSigHstryConf
CREATE SEQUENCE IF NOT EXISTS remsighstryconfid;
CREATE TABLE IF NOT EXISTS "remsighstryconf" (
    "remsighstryconfid" BIGINT NOT NULL DEFAULT nextval('remsighstryconfid'),
    "deleteafterdays" INTEGER,
    "orgid" BIGINT,
    "retentiondays" INTEGER,
    "storemobilenr" INTEGER,
    "anonymizationenabled" INTEGER,
    "certificateincluded" INTEGER,
    "departmentincluded" INTEGER,
    "emailincluded" INTEGER,
    "firstnameincluded" INTEGER,
    "hashincluded" INTEGER,
    "lastnameincluded" INTEGER,
    "signaturetypeincluded" INTEGER,
    "transactidincluded" INTEGER,
    "usernameincluded" INTEGER,
    PRIMARY KEY ("remsighstryconfid")
);

-- RemSigHstryView
CREATE SEQUENCE IF NOT EXISTS remsighstryviewid;
CREATE TABLE IF NOT EXISTS "remsighstryview" (
    "remsighstryviewid" BIGINT NOT NULL DEFAULT nextval('remsighstryviewid'),
    "certificatename" TEXT,
    "createddate" TIMESTAMP,
    "department" TEXT,
    "emailaddress" TEXT,
    "errorcode" TEXT,
    "firstname" TEXT,
    "hash" TEXT,
    "lastname" TEXT,
    "messageid" BIGINT,
    "orgid" BIGINT,
    "providerid" BIGINT,
    "recipient" TEXT,
    "refid" BIGINT,
    "secpkiadminid" BIGINT,
    "signuserid" BIGINT,
    "signaturemode" INTEGER,
    "signaturetype" TEXT,
    "status" BIGINT,
    "timestamp" TEXT,
    "transactid" TEXT,
    "username" TEXT,
    PRIMARY KEY ("remsighstryviewid")
);

-- RemSigProvAccnt
CREATE SEQUENCE IF NOT EXISTS remsigprovaccntid;
CREATE TABLE IF NOT EXISTS "remsigprovaccnt" (
    "remsigprovaccntid" BIGINT NOT NULL DEFAULT nextval('remsigprovaccntid'),
    "addressflag" INTEGER,
    "birthdate" TIMESTAMP,
    "countryflag" INTEGER,
    "emailflag" INTEGER,
    "extuserid" BIGINT,
    "idcardflag" INTEGER,
    "identificationdate" TIMESTAMP,
    "licenseflag" INTEGER,
    "orgid" BIGINT,
    "passportflag" INTEGER,
    "phoneflag" INTEGER,
    "phonenumber" TEXT,
    "providertype" BIGINT,
    "regionflag" INTEGER,
    "remsigprovtypeid" BIGINT,
    "remsigprovusername" TEXT,
    "signmeidentityid" TEXT,
    "taxflag" INTEGER,
    "verifiedflag" INTEGER,
    "useridid" BIGINT,
    "identificationlevel" TEXT,
    "identificationdetails" TEXT,
    "identityverified" INTEGER,
    "personattribute1" TEXT,
    "personattribute2" TEXT,
    "personattribute3" TEXT,
    "personattribute4" TEXT,
    "personattribute5" TEXT,
    "personattribute6" TEXT,
    "personattribute7" TEXT,
    "personattribute8" TEXT,
    "personattribute9" TEXT,
    "personattribute10" TEXT,
    "personattribute11" TEXT,
    "personattribute12" TEXT,
    "personattribute13" TEXT,
    "personattribute14" TEXT,
    "personattribute15" TEXT,
    "personattribute16" TEXT,
    "personattribute17" TEXT,
    PRIMARY KEY ("remsigprovaccntid")
);

-- RemSigProvType
CREATE SEQUENCE IF NOT EXISTS remsigprovtypeid;
CREATE TABLE IF NOT EXISTS "remsigprovtype" (
    "remsigprovtypeid" BIGINT NOT NULL DEFAULT nextval('remsigprovtypeid'),
    "name" TEXT,
    PRIMARY KEY ("remsigprovtypeid")
);

-- RevocReasonType
CREATE SEQUENCE IF NOT EXISTS revocreasontypeid;
CREATE TABLE IF NOT EXISTS "revocreasontype" (
    "revocreasontypeid" BIGINT NOT NULL DEFAULT nextval('revocreasontypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("revocreasontypeid")
);

-- Schedule
CREATE SEQUENCE IF NOT EXISTS scheduleid;
CREATE TABLE IF NOT EXISTS "schedule" (
    "scheduleid" BIGINT NOT NULL DEFAULT nextval('scheduleid'),
    "active" INTEGER,
    "alertadminname" TEXT,
    "checkconcurrent" INTEGER,
    "description" TEXT,
    "maxlockageminutes" INTEGER,
    "message" TEXT,
    "name" TEXT,
    "note" TEXT,
    "notifysuccess" INTEGER,
    "orgid" BIGINT,
    "processmethod" TEXT,
    "serverprocess" TEXT,
    "timeout" INTEGER,
    "uselock" INTEGER,
    "conflicttimeout" INTEGER,
    "lastrundate" TIMESTAMP,
    PRIMARY KEY ("scheduleid")
);

-- ScheduleLock
CREATE SEQUENCE IF NOT EXISTS schedulelockid;
CREATE TABLE IF NOT EXISTS "schedulelock" (
    "schedulelockid" BIGINT NOT NULL DEFAULT nextval('schedulelockid'),
    "created" TIMESTAMP,
    "serverid" BIGINT,
    "scheduleid" BIGINT,
    PRIMARY KEY ("schedulelockid")
);

-- ScheduleLog
CREATE SEQUENCE IF NOT EXISTS schedulelogid;
CREATE TABLE IF NOT EXISTS "schedulelog" (
    "schedulelogid" BIGINT NOT NULL DEFAULT nextval('schedulelogid'),
    "endtimestamp" TIMESTAMP,
    "plannedstart" TIMESTAMP,
    "serverid" BIGINT,
    "starttimestamp" TIMESTAMP,
    "scheduleid" BIGINT,
    PRIMARY KEY ("schedulelogid")
);

-- SchedulePeriod
CREATE SEQUENCE IF NOT EXISTS scheduleperiodid;
CREATE TABLE IF NOT EXISTS "scheduleperiod" (
    "scheduleperiodid" BIGINT NOT NULL DEFAULT nextval('scheduleperiodid'),
    "endday" BIGINT,
    "endhour" INTEGER,
    "endminute" INTEGER,
    "interval" INTEGER,
    "startday" BIGINT,
    "starthour" INTEGER,
    "startminute" INTEGER,
    "scheduleid" BIGINT,
    PRIMARY KEY ("scheduleperiodid")
);
ALTER TABLE "scheduleperiod" ADD COLUMN IF NOT EXISTS "scheduleid" BIGINT;

-- SecPKIAdmin
CREATE SEQUENCE IF NOT EXISTS secpkiadminid;
CREATE TABLE IF NOT EXISTS "secpkiadmin" (
    "secpkiadminid" BIGINT NOT NULL DEFAULT nextval('secpkiadminid'),
    "defaultusergroupid" BIGINT,
    "orgid" BIGINT,
    PRIMARY KEY ("secpkiadminid")
);

-- SecSigExtData
CREATE SEQUENCE IF NOT EXISTS secsigextdataid;
CREATE TABLE IF NOT EXISTS "secsigextdata" (
    "secsigextdataid" BIGINT NOT NULL DEFAULT nextval('secsigextdataid'),
    "secsignatureid" BIGINT,
    "data" BYTEA,
    PRIMARY KEY ("secsigextdataid")
);

-- SecSignature
CREATE SEQUENCE IF NOT EXISTS secsignatureid;
CREATE TABLE IF NOT EXISTS "secsignature" (
    "secsignatureid" BIGINT NOT NULL DEFAULT nextval('secsignatureid'),
    "document" BYTEA,
    "location" TEXT,
    "orgid" BIGINT,
    "signature" BYTEA,
    "signaturehashid" BIGINT,
    "signaturetypeid" BIGINT,
    "typeid" BIGINT,
    "useridid" BIGINT,
    PRIMARY KEY ("secsignatureid")
);

-- SecSigOcspResp
CREATE SEQUENCE IF NOT EXISTS secsigocsprespid;
CREATE TABLE IF NOT EXISTS "secsigocspresp" (
    "secsigocsprespid" BIGINT NOT NULL DEFAULT nextval('secsigocsprespid'),
    "secsignatureid" BIGINT,
    "ocspresponse" BYTEA,
    PRIMARY KEY ("secsigocsprespid")
);

-- SecTranslation
CREATE SEQUENCE IF NOT EXISTS sectranslationid;
CREATE TABLE IF NOT EXISTS "sectranslation" (
    "sectranslationid" BIGINT NOT NULL DEFAULT nextval('sectranslationid'),
    "languageid" BIGINT,
    "text" TEXT,
    "textid" BIGINT,
    PRIMARY KEY ("sectranslationid")
);

-- SigAnnotation
CREATE SEQUENCE IF NOT EXISTS sigannotationid;
CREATE TABLE IF NOT EXISTS "sigannotation" (
    "sigannotationid" BIGINT NOT NULL DEFAULT nextval('sigannotationid'),
    "adjustheight" INTEGER,
    "adjustwidth" INTEGER,
    "annotlabels" TEXT,
    "backgroundcolor" TEXT,
    "backgroundimage" BYTEA,
    "backgroundimagelayout" INTEGER,
    "backgroundimagetextoverlay" TEXT,
    "contactinfotypeid" BIGINT,
    "description" TEXT,
    "fontcolor" TEXT,
    "fontsize" INTEGER,
    "framecolor" TEXT,
    "framethickness" INTEGER,
    "height" INTEGER,
    "initialfontsize" INTEGER,
    "initialhandwritingfontface" TEXT,
    "location" TEXT,
    "optionschangeable" INTEGER,
    "padding" INTEGER,
    "paddingbottom" INTEGER,
    "paddingleft" INTEGER,
    "paddingright" INTEGER,
    "paddingtop" INTEGER,
    "pagelayoutid" BIGINT,
    "reason" TEXT,
    "scaleannotelements" INTEGER,
    "showcontactinfo" INTEGER,
    "showdate" INTEGER,
    "showdescription" INTEGER,
    "showlocation" INTEGER,
    "showname" INTEGER,
    "showreason" INTEGER,
    "showsignedphrase" INTEGER,
    "showsignericon" INTEGER,
    "showtime" INTEGER,
    "sigannottypeid" INTEGER,
    "signericon" BYTEA,
    "signericonashighasannotation" INTEGER,
    "signericonindex" INTEGER,
    "signericonlayout" INTEGER,
    "transparentbackground" INTEGER,
    "type" TEXT,
    "usefunctionsettings" INTEGER,
    "useplaceholdersize" INTEGER,
    "useprofilesignatureimage" INTEGER,
    "useuserimageone" INTEGER,
    "useuserimagetwo" INTEGER,
    "useworkflowoptions" INTEGER,
    "usersignatureimageasbackgroundimage" INTEGER,
    "usersignatureimageashighasannotation" INTEGER,
    "usersignatureimageindex" INTEGER,
    "usersignatureimagelayout" INTEGER,
    "width" INTEGER,
    "hidden" INTEGER,
    "usersignatureimagerequired" INTEGER,
    "orgid" BIGINT,
    "workflowcontextid" BIGINT,
    PRIMARY KEY ("sigannotationid")
);

-- SigAnnotCntctInfo
CREATE SEQUENCE IF NOT EXISTS sigannotcntctinfoid;
CREATE TABLE IF NOT EXISTS "sigannotcntctinfo" (
    "sigannotcntctinfoid" BIGINT NOT NULL DEFAULT nextval('sigannotcntctinfoid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("sigannotcntctinfoid")
);

-- SigAnnotType
CREATE SEQUENCE IF NOT EXISTS sigannottypeid;
CREATE TABLE IF NOT EXISTS "sigannottype" (
    "sigannottypeid" BIGINT NOT NULL DEFAULT nextval('sigannottypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("sigannottypeid")
);

-- SigContextType
CREATE SEQUENCE IF NOT EXISTS sigcontexttypeid;
CREATE TABLE IF NOT EXISTS "sigcontexttype" (
    "sigcontexttypeid" BIGINT NOT NULL DEFAULT nextval('sigcontexttypeid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("sigcontexttypeid")
);

-- SigDocOverHash
CREATE SEQUENCE IF NOT EXISTS sigdocoverhashid;
CREATE TABLE IF NOT EXISTS "sigdocoverhash" (
    "sigdocoverhashid" BIGINT NOT NULL DEFAULT nextval('sigdocoverhashid'),
    "hash" TEXT,
    "hashcount" BIGINT,
    "level" INTEGER,
    "ownerid" BIGINT,
    "parentid" BIGINT,
    "batchno" INTEGER,
    "orgid" BIGINT,
    "status" INTEGER,
    "type" INTEGER,
    "dochash" TEXT,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("sigdocoverhashid")
);

-- SigDocOverSig
CREATE SEQUENCE IF NOT EXISTS sigdocoversigid;
CREATE TABLE IF NOT EXISTS "sigdocoversig" (
    "sigdocoversigid" BIGINT NOT NULL DEFAULT nextval('sigdocoversigid'),
    "data" BYTEA,
    "overhashid" BIGINT,
    "parentsigid" BIGINT,
    "algorithm" INTEGER,
    "datecreated" TIMESTAMP,
    PRIMARY KEY ("sigdocoversigid")
);

-- SigHistSettings
CREATE SEQUENCE IF NOT EXISTS sighistsettingsid;
CREATE TABLE IF NOT EXISTS "sighistsettings" (
    "sighistsettingsid" BIGINT NOT NULL DEFAULT nextval('sighistsettingsid'),
    "key" TEXT,
    "value" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("sighistsettingsid")
);

-- SigImg
CREATE SEQUENCE IF NOT EXISTS sigimgid;
CREATE TABLE IF NOT EXISTS "sigimg" (
    "sigimgid" BIGINT NOT NULL DEFAULT nextval('sigimgid'),
    "fixed" INTEGER,
    "signatureimage" BYTEA,
    "userid" BIGINT,
    "sigimgtypeid" INTEGER,
    "sigtext" TEXT,
    "operatorid" BIGINT,
    PRIMARY KEY ("sigimgid")
);

-- SignedDocHash
CREATE SEQUENCE IF NOT EXISTS signeddochashid;
CREATE TABLE IF NOT EXISTS "signeddochash" (
    "signeddochashid" BIGINT NOT NULL DEFAULT nextval('signeddochashid'),
    "dochash" TEXT,
    "hash" BYTEA,
    "overhashid" BIGINT,
    "sighash" TEXT,
    "tsphash" TEXT,
    "duplicateno" INTEGER,
    "entrytype" BIGINT,
    "hashalgorithm" TEXT,
    "orgid" BIGINT,
    "ownerid" BIGINT,
    PRIMARY KEY ("signeddochashid")
);

-- SigRelatedHash
CREATE SEQUENCE IF NOT EXISTS sigrelatedhashid;
CREATE TABLE IF NOT EXISTS "sigrelatedhash" (
    "sigrelatedhashid" BIGINT NOT NULL DEFAULT nextval('sigrelatedhashid'),
    "hash" TEXT,
    "signeddochashid" BIGINT,
    PRIMARY KEY ("sigrelatedhashid")
);

-- SmsHistory
CREATE SEQUENCE IF NOT EXISTS smshistoryid;
CREATE TABLE IF NOT EXISTS "smshistory" (
    "smshistoryid" BIGINT NOT NULL DEFAULT nextval('smshistoryid'),
    "mobilephonenr" TEXT,
    "status" TEXT,
    "orgid" BIGINT,
    "useridid" BIGINT,
    "gatewayid" BIGINT,
    "gatewayaccountid" BIGINT,
    "deliverydetails" TEXT,
    "firstname" TEXT,
    "lastname" TEXT,
    "emailaddress" TEXT,
    PRIMARY KEY ("smshistoryid")
);

-- SmtpCheckClient
CREATE SEQUENCE IF NOT EXISTS smtpcheckclientid;
CREATE TABLE IF NOT EXISTS "smtpcheckclient" (
    "smtpcheckclientid" BIGINT NOT NULL DEFAULT nextval('smtpcheckclientid'),
    "smtpcheckconfigid" BIGINT,
    "client" TEXT,
    "configid" BIGINT,
    "host" TEXT,
    PRIMARY KEY ("smtpcheckclientid")
);

-- SmtpCheckConfig
CREATE SEQUENCE IF NOT EXISTS smtpcheckconfigid;
CREATE TABLE IF NOT EXISTS "smtpcheckconfig" (
    "smtpcheckconfigid" BIGINT NOT NULL DEFAULT nextval('smtpcheckconfigid'),
    "orgid" BIGINT,
    "password" TEXT,
    "checkenabled" INTEGER,
    "checksigned" INTEGER,
    "invalidsignaturelabel" TEXT,
    "nosignaturelabel" TEXT,
    "oauthid" BIGINT,
    "port" INTEGER,
    "recipientprefix" TEXT,
    "retrycount" INTEGER,
    "securitymode" INTEGER,
    "showunsigned" INTEGER,
    "signaturesuffix" TEXT,
    "starttls" INTEGER,
    "username" TEXT,
    "validsignaturelabel" TEXT,
    "verifyall" INTEGER,
    "alertenabled" INTEGER,
    "alertonrecovery" INTEGER,
    "alertrecipient" TEXT,
    "alertsender" TEXT,
    "checkinterval" INTEGER,
    "mailbody" TEXT,
    "mailsubject" TEXT,
    "receivehost" TEXT,
    "receivepassword" TEXT,
    "receiveport" INTEGER,
    "receivesecurity" INTEGER,
    "receiveusername" TEXT,
    "recipientaddress" TEXT,
    "sendtoauthpassword" TEXT,
    "sendtoauthusername" TEXT,
    "sendtohost" TEXT,
    "sendtoport" INTEGER,
    "sendtosecurity" INTEGER,
    "senderaddress" TEXT,
    "sendtoauthtype" INTEGER,
    "receiveauthtype" INTEGER,
    "datecreated" TIMESTAMP,
    "createdby" TEXT,
    PRIMARY KEY ("smtpcheckconfigid")
);

-- SmtpInboxClient
CREATE SEQUENCE IF NOT EXISTS smtpinboxclientid;
CREATE TABLE IF NOT EXISTS "smtpinboxclient" (
    "smtpinboxclientid" BIGINT NOT NULL DEFAULT nextval('smtpinboxclientid'),
    "configid" BIGINT,
    "client" TEXT,
    PRIMARY KEY ("smtpinboxclientid")
);

-- SmtpInboxConfig
CREATE SEQUENCE IF NOT EXISTS smtpinboxconfigid;
CREATE TABLE IF NOT EXISTS "smtpinboxconfig" (
    "smtpinboxconfigid" BIGINT NOT NULL DEFAULT nextval('smtpinboxconfigid'),
    "orgid" BIGINT,
    "host" TEXT,
    "port" INTEGER,
    "secondaryhost" TEXT,
    "secondaryport" INTEGER,
    PRIMARY KEY ("smtpinboxconfigid")
);

-- SmtpSignClients
CREATE SEQUENCE IF NOT EXISTS smtpsignclientsid;
CREATE TABLE IF NOT EXISTS "smtpsignclients" (
    "smtpsignclientsid" BIGINT NOT NULL DEFAULT nextval('smtpsignclientsid'),
    "smtpsignconfigid" BIGINT,
    "client" TEXT,
    "host" TEXT,
    PRIMARY KEY ("smtpsignclientsid")
);

-- SmtpSignConfig
CREATE SEQUENCE IF NOT EXISTS smtpsignconfigid;
CREATE TABLE IF NOT EXISTS "smtpsignconfig" (
    "smtpsignconfigid" BIGINT NOT NULL DEFAULT nextval('smtpsignconfigid'),
    "orgid" BIGINT,
    "password" TEXT,
    "addtimestamp" INTEGER,
    "appendsignature" INTEGER,
    "archiveoriginal" INTEGER,
    "contactinfo" TEXT,
    "detached" INTEGER,
    "embedcertificate" INTEGER,
    "longtermvalidation" INTEGER,
    "oauthid" BIGINT,
    "pagenumber" INTEGER,
    "pdfaconformant" INTEGER,
    "port" INTEGER,
    "positionx" INTEGER,
    "positiony" INTEGER,
    "requirecertificate" INTEGER,
    "retrycount" INTEGER,
    "securitymode" INTEGER,
    "showtimestamp" INTEGER,
    "signattachments" INTEGER,
    "stampwidth" INTEGER,
    "username" TEXT,
    "visiblesignature" INTEGER,
    "visiblestamp" INTEGER,
    "checkrevocation" INTEGER,
    "connectiontimeout" INTEGER,
    "encryptenabled" INTEGER,
    "errorrecipient" TEXT,
    "keeporiginal" INTEGER,
    "keyalias" TEXT,
    "keystorepath" TEXT,
    "listenhost" TEXT,
    "listenport" INTEGER,
    "maxconnections" INTEGER,
    "maxmessagesize" INTEGER,
    "notifyonerror" INTEGER,
    "readtimeout" INTEGER,
    "sendtohost" TEXT,
    "sendtoport" INTEGER,
    "sendtosender" TEXT,
    "sendtotlsmode" INTEGER,
    "signbody" INTEGER,
    "signenabled" INTEGER,
    "signatureformat" TEXT,
    "signername" TEXT,
    "subjectprefix" TEXT,
    "timestampenabled" INTEGER,
    "timestampurl" TEXT,
    "usestarttls" INTEGER,
    "hashalgorithm" TEXT,
    "signaturealgorithm" TEXT,
    "encryptionalgorithm" TEXT,
    PRIMARY KEY ("smtpsignconfigid")
);

-- SmtpSignDivertTo
CREATE SEQUENCE IF NOT EXISTS smtpsigndiverttoid;
CREATE TABLE IF NOT EXISTS "smtpsigndivertto" (
    "smtpsigndiverttoid" BIGINT NOT NULL DEFAULT nextval('smtpsigndiverttoid'),
    "divertaddress" TEXT,
    "originaladdress" TEXT,
    "smtpsignconfigid" BIGINT,
    "divertto" TEXT,
    "recipient" TEXT,
    PRIMARY KEY ("smtpsigndiverttoid")
);

-- SmtpSignSubjRepl
CREATE SEQUENCE IF NOT EXISTS smtpsignsubjreplid;
CREATE TABLE IF NOT EXISTS "smtpsignsubjrepl" (
    "smtpsignsubjreplid" BIGINT NOT NULL DEFAULT nextval('smtpsignsubjreplid'),
    "replacement" TEXT,
    "search" TEXT,
    "smtpsignconfigid" BIGINT,
    "subject" TEXT,
    PRIMARY KEY ("smtpsignsubjreplid")
);

-- SoftkeyEventHistory
CREATE SEQUENCE IF NOT EXISTS softkeyeventhistoryid;
CREATE TABLE IF NOT EXISTS "softkeyeventhistory" (
    "softkeyeventhistoryid" BIGINT NOT NULL DEFAULT nextval('softkeyeventhistoryid'),
    "softsignunitid" BIGINT,
    "orgid" BIGINT,
    "useridid" BIGINT,
    "activated" INTEGER,
    "changedby" BIGINT,
    "message" TEXT,
    "eventdate" TIMESTAMP,
    PRIMARY KEY ("softkeyeventhistoryid")
);

-- SoftSignUnit
CREATE SEQUENCE IF NOT EXISTS softsignunitid;
CREATE TABLE IF NOT EXISTS "softsignunit" (
    "softsignunitid" BIGINT NOT NULL DEFAULT nextval('softsignunitid'),
    "activationdate" TIMESTAMP,
    "active" INTEGER,
    "certname" TEXT,
    "certificate" BYTEA,
    "description" TEXT,
    "holdername" TEXT,
    "name" TEXT,
    "privatekey" BYTEA,
    "validfrom" TIMESTAMP,
    "validnotafter" TIMESTAMP,
    "validnotbefore" TIMESTAMP,
    "validto" TIMESTAMP,
    "orgid" BIGINT,
    "sealonly" INTEGER,
    "useridid" BIGINT,
    PRIMARY KEY ("softsignunitid")
);

-- Text
CREATE SEQUENCE IF NOT EXISTS textid;
CREATE TABLE IF NOT EXISTS "text" (
    "textid" BIGINT NOT NULL DEFAULT nextval('textid'),
    "name" TEXT,
    "description" TEXT,
    PRIMARY KEY ("textid")
);

-- TimestampQuota
CREATE SEQUENCE IF NOT EXISTS timestampquotaid;
CREATE TABLE IF NOT EXISTS "timestampquota" (
    "timestampquotaid" BIGINT NOT NULL DEFAULT nextval('timestampquotaid'),
    "useridid" BIGINT,
    "quota" BIGINT,
    "used" BIGINT,
    PRIMARY KEY ("timestampquotaid")
);

-- TLSSession
CREATE SEQUENCE IF NOT EXISTS tlssessionid;
CREATE TABLE IF NOT EXISTS "tlssession" (
    "tlssessionid" BIGINT NOT NULL DEFAULT nextval('tlssessionid'),
    "orgid" BIGINT,
    "useridid" BIGINT,
    "sessionid" TEXT,
    "expirydate" TIMESTAMP,
    PRIMARY KEY ("tlssessionid")
);

-- TrustedCA
CREATE SEQUENCE IF NOT EXISTS trustedcaid;
CREATE TABLE IF NOT EXISTS "trustedca" (
    "trustedcaid" BIGINT NOT NULL DEFAULT nextval('trustedcaid'),
    "name" TEXT,
    "type" BIGINT,
    "subject" TEXT,
    "starttime" BIGINT,
    "endtime" BIGINT,
    "status" INTEGER,
    PRIMARY KEY ("trustedcaid")
);

-- TrustedCAAccess
CREATE SEQUENCE IF NOT EXISTS trustedcaaccessid;
CREATE TABLE IF NOT EXISTS "trustedcaaccess" (
    "trustedcaaccessid" BIGINT NOT NULL DEFAULT nextval('trustedcaaccessid'),
    "orgid" BIGINT,
    "trustedcaid" BIGINT,
    PRIMARY KEY ("trustedcaaccessid")
);

-- TrustedCACerts
CREATE SEQUENCE IF NOT EXISTS trustedcacertsid;
CREATE TABLE IF NOT EXISTS "trustedcacerts" (
    "trustedcacertsid" BIGINT NOT NULL DEFAULT nextval('trustedcacertsid'),
    "cachecheckid" BIGINT,
    "trustedcaid" BIGINT,
    "certificate" BYTEA,
    "serialnumber" TEXT,
    "holder" TEXT,
    "issuer" TEXT,
    "validfrom" TIMESTAMP,
    "validuntil" TIMESTAMP,
    "revocationdate" TIMESTAMP,
    "revocreasontypeid" BIGINT,
    PRIMARY KEY ("trustedcacertsid")
);

-- TrustedCAURL
CREATE SEQUENCE IF NOT EXISTS trustedcaurlid;
CREATE TABLE IF NOT EXISTS "trustedcaurl" (
    "trustedcaurlid" BIGINT NOT NULL DEFAULT nextval('trustedcaurlid'),
    "trustedcaid" BIGINT,
    "url" TEXT,
    PRIMARY KEY ("trustedcaurlid")
);

-- UserSetting
CREATE SEQUENCE IF NOT EXISTS usersettingid;
CREATE TABLE IF NOT EXISTS "usersetting" (
    "usersettingid" BIGINT NOT NULL DEFAULT nextval('usersettingid'),
    "datatypeid" BIGINT,
    "stringvalue" TEXT,
    "useridid" BIGINT,
    "booleanvalue" INTEGER,
    "datevalue" TIMESTAMP,
    "label" TEXT,
    "name" TEXT,
    "numericvalue" BIGINT,
    "status" BIGINT DEFAULT 1,
    PRIMARY KEY ("usersettingid")
);

-- WflPfStepSigner
CREATE SEQUENCE IF NOT EXISTS wflpfstepsignerid;
CREATE TABLE IF NOT EXISTS "wflpfstepsigner" (
    "wflpfstepsignerid" BIGINT NOT NULL DEFAULT nextval('wflpfstepsignerid'),
    "addressflag" INTEGER,
    "birthdate" TIMESTAMP,
    "certificateid" BIGINT,
    "contactdirgroupid" BIGINT,
    "countryflag" INTEGER,
    "emailaddress" TEXT,
    "emailflag" INTEGER,
    "externalgroupid" BIGINT,
    "externaluserid" BIGINT,
    "genericusergroupid" BIGINT,
    "groupsigner" INTEGER,
    "idcardflag" INTEGER,
    "licenseflag" INTEGER,
    "mobilephonenr" TEXT,
    "passportflag" INTEGER,
    "phoneflag" INTEGER,
    "portfolioid" BIGINT,
    "regionflag" INTEGER,
    "secsignidname" TEXT,
    "signed" INTEGER,
    "signername" TEXT,
    "signertype" BIGINT,
    "signertypeid" BIGINT,
    "taxflag" INTEGER,
    "usergroupid" BIGINT,
    "userid" BIGINT,
    "useridid" BIGINT,
    "verifiedflag" INTEGER,
    "workflpfstepid" BIGINT,
    "primary" INTEGER,
    "active" INTEGER,
    "address2" TEXT,
    "anchor" TEXT,
    "certificate" BYTEA,
    "certificateref" BIGINT,
    "companyname" TEXT,
    "external" INTEGER,
    "externalname" TEXT,
    "firstname" TEXT,
    "grouprefid" BIGINT,
    "initialsflag" INTEGER,
    "lastname" TEXT,
    "location" TEXT,
    "locked" INTEGER,
    "name" TEXT,
    "patternid" BIGINT,
    "placeholder" INTEGER,
    "replacedsignerid" BIGINT,
    "salutation" TEXT,
    "secret" TEXT,
    "signatureannotation" BIGINT,
    "signatureflag" INTEGER,
    "signatureimage" BYTEA,
    "signatureposition" TEXT,
    "signerenabled" INTEGER,
    "softkey" INTEGER,
    "userrefid" BIGINT,
    "wflpfstepsignerrefid" BIGINT,
    PRIMARY KEY ("wflpfstepsignerid")
);

-- WorkflActionType
CREATE SEQUENCE IF NOT EXISTS workflactiontypeid;
CREATE TABLE IF NOT EXISTS "workflactiontype" (
    "workflactiontypeid" BIGINT NOT NULL DEFAULT nextval('workflactiontypeid'),
    "actiontypeid" INTEGER,
    "bulkpossible" INTEGER,
    PRIMARY KEY ("workflactiontypeid")
);

-- WorkflDocument
CREATE SEQUENCE IF NOT EXISTS workfldocumentid;
CREATE TABLE IF NOT EXISTS "workfldocument" (
    "workfldocumentid" BIGINT NOT NULL DEFAULT nextval('workfldocumentid'),
    "documentbytes" BYTEA,
    "documentname" TEXT,
    "filename" TEXT,
    "formid" BIGINT,
    "forminstanceid" BIGINT,
    "invalidated" INTEGER,
    "orgid" BIGINT,
    "origdocumentpath" TEXT,
    "portfolioid" BIGINT,
    "revocationreason" TEXT,
    "revocationtype" BIGINT,
    "revokedat" TIMESTAMP,
    "revokedby" BIGINT,
    "signaturebytes" BYTEA,
    "signaturefilename" TEXT,
    "stepid" BIGINT,
    "active" INTEGER,
    "createddate" TIMESTAMP,
    "description" TEXT,
    "docstoredfilename" TEXT,
    "documentpath" TEXT,
    "documenttype" INTEGER,
    "finisheddate" TIMESTAMP,
    "flags" BIGINT,
    "modifiedby" BIGINT,
    "modifieddate" TIMESTAMP,
    "note" TEXT,
    "ownerid" BIGINT,
    "ownername" TEXT,
    "patterntype" INTEGER,
    "signdate" TIMESTAMP,
    "signenabled" INTEGER,
    "signatureid" BIGINT,
    "signaturepath" TEXT,
    "signaturesize" BIGINT,
    "signed" INTEGER,
    "status" INTEGER,
    "version" BIGINT,
    "documentsize" BIGINT,
    "documentindex" INTEGER,
    "mimetype" TEXT,
    "workfldocpatternid" BIGINT,
    PRIMARY KEY ("workfldocumentid")
);

-- WorkflNotesHistory
CREATE SEQUENCE IF NOT EXISTS workflnoteshistoryid;
CREATE TABLE IF NOT EXISTS "workflnoteshistory" (
    "workflnoteshistoryid" BIGINT NOT NULL DEFAULT nextval('workflnoteshistoryid'),
    "portfolioid" BIGINT,
    "workflpfstepid" BIGINT,
    "useridid" BIGINT,
    "note" TEXT,
    "createddate" TIMESTAMP,
    PRIMARY KEY ("workflnoteshistoryid")
);

-- WorkflowAction
CREATE SEQUENCE IF NOT EXISTS workflowactionid;
CREATE TABLE IF NOT EXISTS "workflowaction" (
    "workflowactionid" BIGINT NOT NULL DEFAULT nextval('workflowactionid'),
    "workflowstepid" BIGINT,
    "wflactiontypeid" BIGINT,
    "actionindex" INTEGER,
    PRIMARY KEY ("workflowactionid")
);

-- WorkflowConf
CREATE SEQUENCE IF NOT EXISTS workflowconfid;
CREATE TABLE IF NOT EXISTS "workflowconf" (
    "workflowconfid" BIGINT NOT NULL DEFAULT nextval('workflowconfid'),
    "actionorder" TEXT,
    "aiserverurl" TEXT,
    "archiveemailaddress" TEXT,
    "archivemaxagedays" INTEGER,
    "archiveportfolioretention" INTEGER,
    "checkinterval" INTEGER,
    "closuresallowed" INTEGER,
    "closuresenabled" INTEGER,
    "createtimestamp" INTEGER,
    "defaultactionid" BIGINT,
    "defaultsignerid" BIGINT,
    "delegatesenabled" INTEGER,
    "directsigning" INTEGER,
    "emailaddressoncancel" TEXT,
    "emailaddressonerror" TEXT,
    "expiredportfolioretention" INTEGER,
    "externalsignersenabled" INTEGER,
    "finishedportfolioretention" INTEGER,
    "languageindex" INTEGER,
    "lockduration" INTEGER,
    "order" INTEGER,
    "orgid" BIGINT,
    "placeholdersignersenabled" INTEGER,
    "remsigaccntinactivedays" INTEGER,
    "remsigaccntunuseddays" INTEGER,
    "required" INTEGER,
    "sealconfig" BIGINT,
    "sealtemplate" BIGINT,
    "sealingenabled" INTEGER,
    "signaturepage" INTEGER,
    "signerreminderdays" INTEGER,
    "signerreminderinterval" INTEGER,
    "signingenabled" INTEGER,
    "signingtimeoffset" INTEGER,
    "substitutesenabled" INTEGER,
    "usergroupsignersenabled" INTEGER,
    "addressbooksearchenabled" INTEGER,
    "aiserverenabled" INTEGER,
    "allowregistrationdatachangesexternal" INTEGER,
    "allowregistrationdatachangesinternal" INTEGER,
    "allowuseraccountexternal" INTEGER,
    "allowuseraccountinternal" INTEGER,
    "anonymizeexternalusers" INTEGER,
    "autosigposenabled" INTEGER,
    "collectionenabled" INTEGER,
    "collectionsigningenabled" INTEGER,
    "contingentsearchenabled" INTEGER,
    "emailotpforaccess" INTEGER,
    "externalsearchenabled" INTEGER,
    "externalshadowaccount" INTEGER,
    "firstnamenormalized" INTEGER,
    "informstarteronexpiry" INTEGER,
    "informstarteronreminder" INTEGER,
    "initialsallowed" INTEGER,
    "internalshadowaccount" INTEGER,
    "landlinenr" INTEGER,
    "lastnamenormalized" INTEGER,
    "mailotprequired" INTEGER,
    "mobilephonenr" INTEGER,
    "postalcapable" INTEGER,
    "pseudonymization" INTEGER,
    "pseudonymizeexternal" INTEGER,
    "pseudonymizeinternal" INTEGER,
    "remoteadvancedsignatureallowed" INTEGER,
    "remotequalifiedsignatureallowed" INTEGER,
    "remotesealallowed" INTEGER,
    "remotesimplesignatureallowed" INTEGER,
    "replaceunsafefilenamechars" INTEGER,
    "saveaccountexternal" INTEGER,
    "savedatainprofile" INTEGER,
    "saveexternalaccount" INTEGER,
    "scoperestricted" INTEGER,
    "sealapprovalenforced" INTEGER,
    "sealapprovalrequired" INTEGER,
    "secsigneravailable" INTEGER,
    "shadowaccountsexternaluser" INTEGER,
    "shadowaccountsinternaluser" INTEGER,
    "showallphonenrfields" INTEGER,
    "showidentbuttonexternal" INTEGER,
    "showidentbuttoninternal" INTEGER,
    "showlandlinenrfields" INTEGER,
    "showmobilephonenrfields" INTEGER,
    "sigapprovalupdateenabled" INTEGER,
    "simplesignatureallowed" INTEGER,
    "smsotpdisabled" INTEGER,
    "smsotpforaccess" INTEGER,
    "smsotprequired" INTEGER,
    "splitnamesenabled" INTEGER,
    "stepaccessupdateenabled" INTEGER,
    "tenantsearchenabled" INTEGER,
    "usergroupsearchallowed" INTEGER,
    "accessoptiondefault" INTEGER,
    "accessoptionenabled" INTEGER,
    "modifiedby" BIGINT,
    "modifieddate" TIMESTAMP,
    "postaldistributionenabled" INTEGER,
    "postalenabled" INTEGER,
    "showexternalrmsigregbtn" INTEGER,
    "showrmsigregbtn" INTEGER,
    "signdocuments" INTEGER,
    "signprotocols" INTEGER,
    "timestampdocuments" INTEGER,
    "timestampprotocols" INTEGER,
    "identmatchenabled" INTEGER,
    "allowedactions" TEXT,
    "externalactions" TEXT,
    "visibleactions" TEXT,
    "delegateapprovalrequired" INTEGER,
    "uniqueworkflownames" INTEGER,
    PRIMARY KEY ("workflowconfid")
);

-- WorkflowContext
CREATE SEQUENCE IF NOT EXISTS workflowcontextid;
CREATE TABLE IF NOT EXISTS "workflowcontext" (
    "workflowcontextid" BIGINT NOT NULL DEFAULT nextval('workflowcontextid'),
    "description" TEXT,
    "emailgroupid" BIGINT,
    "menuitemlabel" TEXT,
    "name" TEXT,
    "note" TEXT,
    "orgid" BIGINT,
    "selectitemlabel" TEXT,
    "shortname" TEXT,
    "supportemailaddress" TEXT,
    "supportendday" BIGINT,
    "supportendhour" BIGINT,
    "supportinfotemplate" TEXT,
    "supportmanual" TEXT,
    "supportmessage" TEXT,
    "supportphonenumber" TEXT,
    "supportstartday" BIGINT,
    "supportstarthour" BIGINT,
    "supportwebsite" TEXT,
    "addmenuitem" INTEGER,
    "allowexternaluser" INTEGER,
    "allowplaceholder" INTEGER,
    "allowuser" INTEGER,
    "allowusergroups" INTEGER,
    "index" BIGINT,
    PRIMARY KEY ("workflowcontextid")
);

-- WorkflowHistory
CREATE SEQUENCE IF NOT EXISTS workflowhistoryid;
CREATE TABLE IF NOT EXISTS "workflowhistory" (
    "workflowhistoryid" BIGINT NOT NULL DEFAULT nextval('workflowhistoryid'),
    "actiontype" INTEGER,
    "actiontypeid" BIGINT,
    "createddate" TIMESTAMP,
    "portfolioid" BIGINT,
    "signaturetype" INTEGER,
    "signername" TEXT,
    "signertypeid" BIGINT,
    "stepsignerid" BIGINT,
    "code" TEXT,
    "orgid" BIGINT,
    "stepid" BIGINT,
    "userid" BIGINT,
    "useridid" BIGINT,
    "username" TEXT,
    "historyid" BIGINT,
    "statusid" BIGINT,
    "emailaddress" TEXT,
    "portfolioname" TEXT,
    "statusname" TEXT,
    "stephistoryid" BIGINT,
    PRIMARY KEY ("workflowhistoryid")
);

-- WorkflowManager
CREATE SEQUENCE IF NOT EXISTS workflowmanagerid;
CREATE TABLE IF NOT EXISTS "workflowmanager" (
    "workflowmanagerid" BIGINT NOT NULL DEFAULT nextval('workflowmanagerid'),
    "contactdirgroupid" BIGINT,
    "genericusergroupid" BIGINT,
    "usergroupid" BIGINT,
    "useridid" BIGINT,
    "workflowtemplateid" BIGINT,
    PRIMARY KEY ("workflowmanagerid")
);

-- WorkflowObserver
CREATE SEQUENCE IF NOT EXISTS workflowobserverid;
CREATE TABLE IF NOT EXISTS "workflowobserver" (
    "workflowobserverid" BIGINT NOT NULL DEFAULT nextval('workflowobserverid'),
    "contactdirgroupid" BIGINT,
    "genericusergroupid" BIGINT,
    "usergroupid" BIGINT,
    "useridid" BIGINT,
    "workflowtemplateid" BIGINT,
    PRIMARY KEY ("workflowobserverid")
);

-- WorkflowPreset
CREATE SEQUENCE IF NOT EXISTS workflowpresetid;
CREATE TABLE IF NOT EXISTS "workflowpreset" (
    "workflowpresetid" BIGINT NOT NULL DEFAULT nextval('workflowpresetid'),
    "actiontypeid" BIGINT,
    "active" INTEGER,
    "allowbulksign" INTEGER,
    "belongstodifferentorg" TEXT,
    "directsignature" INTEGER,
    "groupid" BIGINT,
    "header" TEXT,
    "infotext" TEXT,
    "menuitemindex" BIGINT,
    "menuitemlabel" TEXT,
    "orgid" BIGINT,
    "presetname" TEXT,
    "serverdefault" INTEGER,
    "showallposeditablebysigner" INTEGER,
    "showbulksignonly" INTEGER,
    "showmaintainordersigners" INTEGER,
    "showmenuitem" INTEGER,
    "showsigposnav" INTEGER,
    "showwfactiontermination" INTEGER,
    "showwfemailtemplates" INTEGER,
    "showwfinformsettings" INTEGER,
    "showwfmanagers" INTEGER,
    "showwfname" INTEGER,
    "showwfnote" INTEGER,
    "showwfsealsettings" INTEGER,
    "tabadvanced" INTEGER,
    "tabauthentication" INTEGER,
    "tabformrequest" INTEGER,
    "tabprocuration" INTEGER,
    "tabprofile" INTEGER,
    "tabrestrictions" INTEGER,
    "tabsignaturepage" INTEGER,
    "tabsigneremail" INTEGER,
    "tabupload" INTEGER,
    "wfname" TEXT,
    "allowname" INTEGER,
    "personalsignature" INTEGER,
    "presetid" BIGINT,
    PRIMARY KEY ("workflowpresetid")
);

-- WorkflowSettings
CREATE SEQUENCE IF NOT EXISTS workflowsettingsid;
CREATE TABLE IF NOT EXISTS "workflowsettings" (
    "workflowsettingsid" BIGINT NOT NULL DEFAULT nextval('workflowsettingsid'),
    "name" TEXT,
    "value" TEXT,
    "orgid" BIGINT,
    PRIMARY KEY ("workflowsettingsid")
);

-- WorkflowStep
CREATE SEQUENCE IF NOT EXISTS workflowstepid;
CREATE TABLE IF NOT EXISTS "workflowstep" (
    "workflowstepid" BIGINT NOT NULL DEFAULT nextval('workflowstepid'),
    "templateid" BIGINT,
    "workflowactionid" BIGINT,
    "templatestep" INTEGER,
    "workflowindex" BIGINT,
    "placeholder" INTEGER,
    PRIMARY KEY ("workflowstepid")
);

-- WorkflowTemplate
CREATE SEQUENCE IF NOT EXISTS workflowtemplateid;
CREATE TABLE IF NOT EXISTS "workflowtemplate" (
    "workflowtemplateid" BIGINT NOT NULL DEFAULT nextval('workflowtemplateid'),
    "approvebyall" INTEGER,
    "description" TEXT,
    "note" TEXT,
    "orgid" BIGINT,
    "ownerid" BIGINT,
    "permalinkconfid" BIGINT,
    "refid" BIGINT,
    "shortname" TEXT,
    "sigposbysigner" INTEGER,
    "sigposbyworkfluser" INTEGER,
    "signersareordered" INTEGER,
    "active" INTEGER,
    "allowaudit" INTEGER,
    "allowdelegation" INTEGER,
    "allowdownload" INTEGER,
    "allowediting" INTEGER,
    "allowreject" INTEGER,
    "allowrevoke" INTEGER,
    "allowsigning" INTEGER,
    "batchid" BIGINT,
    "createddate" TIMESTAMP,
    "creatorid" BIGINT,
    "deleted" INTEGER,
    "emailgroupid" BIGINT,
    "emailinboxid" BIGINT,
    "internaltemplate" INTEGER,
    "modifieddate" TIMESTAMP,
    "onetimetemplate" INTEGER,
    "runningtemplate" INTEGER,
    "currentusersigner" INTEGER,
    "workflowcontextid" BIGINT,
    "signatureportal" INTEGER,
    "wrkflcontextindex" BIGINT,
    PRIMARY KEY ("workflowtemplateid")
);

-- WorkflowUpldDoc
CREATE SEQUENCE IF NOT EXISTS workflowuplddocid;
CREATE TABLE IF NOT EXISTS "workflowuplddoc" (
    "workflowuplddocid" BIGINT NOT NULL DEFAULT nextval('workflowuplddocid'),
    "enabled" INTEGER,
    "interval" INTEGER,
    "label" TEXT,
    "reminderid" BIGINT,
    "templateid" BIGINT,
    "workflowstepid" BIGINT,
    PRIMARY KEY ("workflowuplddocid")
);

-- WorkflPfApproval
CREATE SEQUENCE IF NOT EXISTS workflpfapprovalid;
CREATE TABLE IF NOT EXISTS "workflpfapproval" (
    "workflpfapprovalid" BIGINT NOT NULL DEFAULT nextval('workflpfapprovalid'),
    "workflportfolioid" BIGINT,
    "workflpfstepid" BIGINT,
    "approvedby" BIGINT,
    "approvaldate" TIMESTAMP,
    "approved" INTEGER,
    "actionid" BIGINT,
    "state" BIGINT,
    PRIMARY KEY ("workflpfapprovalid")
);

-- WorkflPfClosure
CREATE SEQUENCE IF NOT EXISTS workflpfclosureid;
CREATE TABLE IF NOT EXISTS "workflpfclosure" (
    "workflpfclosureid" BIGINT NOT NULL DEFAULT nextval('workflpfclosureid'),
    "workflportfolioid" BIGINT,
    "closedby" BIGINT,
    "closuredate" TIMESTAMP,
    "note" TEXT,
    PRIMARY KEY ("workflpfclosureid")
);

-- WorkflPfDocAccess
CREATE SEQUENCE IF NOT EXISTS workflpfdocaccessid;
CREATE TABLE IF NOT EXISTS "workflpfdocaccess" (
    "workflpfdocaccessid" BIGINT NOT NULL DEFAULT nextval('workflpfdocaccessid'),
    "documentid" BIGINT,
    "portfolioid" BIGINT,
    "workfldocumentid" BIGINT,
    "workflowstepid" BIGINT,
    "workflpfstepid" BIGINT,
    "signable" INTEGER,
    "docindex" INTEGER,
    PRIMARY KEY ("workflpfdocaccessid")
);

-- WorkflPfDocCheck
CREATE SEQUENCE IF NOT EXISTS workflpfdoccheckid;
CREATE TABLE IF NOT EXISTS "workflpfdoccheck" (
    "workflpfdoccheckid" BIGINT NOT NULL DEFAULT nextval('workflpfdoccheckid'),
    "documentid" BIGINT,
    "workflpfid" BIGINT,
    "workflpfstepid" BIGINT,
    PRIMARY KEY ("workflpfdoccheckid")
);

-- WorkflPfDocChLog
CREATE SEQUENCE IF NOT EXISTS workflpfdocchlogid;
CREATE TABLE IF NOT EXISTS "workflpfdocchlog" (
    "workflpfdocchlogid" BIGINT NOT NULL DEFAULT nextval('workflpfdocchlogid'),
    "workfldocumentid" BIGINT,
    "workflpfdoccheckid" BIGINT,
    "changedby" BIGINT,
    "changedate" TIMESTAMP,
    "changetype" TEXT,
    PRIMARY KEY ("workflpfdocchlogid")
);

-- WorkflPfMailPattrn
CREATE SEQUENCE IF NOT EXISTS workflpfmailpattrnid;
CREATE TABLE IF NOT EXISTS "workflpfmailpattrn" (
    "workflpfmailpattrnid" BIGINT NOT NULL DEFAULT nextval('workflpfmailpattrnid'),
    "mailtype" TEXT,
    "pattern" TEXT,
    "portfolioid" BIGINT,
    PRIMARY KEY ("workflpfmailpattrnid")
);

-- WorkflPfManager
CREATE SEQUENCE IF NOT EXISTS workflpfmanagerid;
CREATE TABLE IF NOT EXISTS "workflpfmanager" (
    "workflpfmanagerid" BIGINT NOT NULL DEFAULT nextval('workflpfmanagerid'),
    "portfolioid" BIGINT,
    "contactdirgroupid" BIGINT,
    "genericusergroupid" BIGINT,
    "usergroupid" BIGINT,
    "userid" BIGINT,
    "useridid" BIGINT,
    "workflportfolioid" BIGINT,
    PRIMARY KEY ("workflpfmanagerid")
);

-- WorkflPfMessage
CREATE SEQUENCE IF NOT EXISTS workflpfmessageid;
CREATE TABLE IF NOT EXISTS "workflpfmessage" (
    "workflpfmessageid" BIGINT NOT NULL DEFAULT nextval('workflpfmessageid'),
    "createddate" TIMESTAMP,
    "messagebody" TEXT,
    "messageid" BIGINT,
    "modifieddate" TIMESTAMP,
    "portfolioid" BIGINT,
    "stepid" BIGINT,
    PRIMARY KEY ("workflpfmessageid")
);

-- WorkflPfMetaData
CREATE SEQUENCE IF NOT EXISTS workflpfmetadataid;
CREATE TABLE IF NOT EXISTS "workflpfmetadata" (
    "workflpfmetadataid" BIGINT NOT NULL DEFAULT nextval('workflpfmetadataid'),
    "metadatatypeid" BIGINT,
    "name" TEXT,
    "typename" TEXT,
    "value" TEXT,
    "date" TIMESTAMP,
    "option1" BIGINT,
    "option2" BIGINT,
    "option3" BIGINT,
    "option4" BIGINT,
    "orgid" BIGINT,
    "portfolioid" BIGINT,
    "useridid" BIGINT,
    PRIMARY KEY ("workflpfmetadataid")
);

-- WorkflPfObserver
CREATE SEQUENCE IF NOT EXISTS workflpfobserverid;
CREATE TABLE IF NOT EXISTS "workflpfobserver" (
    "workflpfobserverid" BIGINT NOT NULL DEFAULT nextval('workflpfobserverid'),
    "portfolioid" BIGINT,
    "userid" BIGINT,
    "useridid" BIGINT,
    "workflportfolioid" BIGINT,
    "usergroupid" BIGINT,
    "genericusergroupid" BIGINT,
    "contactdirgroupid" BIGINT,
    PRIMARY KEY ("workflpfobserverid")
);

-- WorkflPfStep
CREATE SEQUENCE IF NOT EXISTS workflpfstepid;
CREATE TABLE IF NOT EXISTS "workflpfstep" (
    "workflpfstepid" BIGINT NOT NULL DEFAULT nextval('workflpfstepid'),
    "actiontypeid" BIGINT,
    "finished" INTEGER,
    "index" BIGINT,
    "processed" INTEGER,
    "processedby" BIGINT,
    "signerref" TEXT,
    "uploadnote" TEXT,
    "workflportfolioid" BIGINT,
    "workflowactionid" BIGINT,
    "workflowstepid" BIGINT,
    "placeholder" INTEGER,
    "sigposbysigner" INTEGER,
    "active" INTEGER,
    "deleted" INTEGER,
    "skipped" INTEGER,
    "processeddate" TIMESTAMP,
    PRIMARY KEY ("workflpfstepid")
);

-- WorkflPfUpDocDat
CREATE SEQUENCE IF NOT EXISTS workflpfupdocdatid;
CREATE TABLE IF NOT EXISTS "workflpfupdocdat" (
    "workflpfupdocdatid" BIGINT NOT NULL DEFAULT nextval('workflpfupdocdatid'),
    "content" BYTEA,
    "extension" TEXT,
    "pageindex" INTEGER,
    "workflpfuplddocid" BIGINT,
    "documentindex" BIGINT,
    "filename" TEXT,
    "portfolioid" BIGINT,
    PRIMARY KEY ("workflpfupdocdatid")
);

-- WorkflPfUpldDoc
CREATE SEQUENCE IF NOT EXISTS workflpfuplddocid;
CREATE TABLE IF NOT EXISTS "workflpfuplddoc" (
    "workflpfuplddocid" BIGINT NOT NULL DEFAULT nextval('workflpfuplddocid'),
    "complete" INTEGER,
    "name" TEXT,
    "pagecount" INTEGER,
    "revision" TEXT,
    "version" INTEGER,
    "bcname" TEXT,
    "portfolioid" BIGINT,
    "stepid" BIGINT,
    PRIMARY KEY ("workflpfuplddocid")
);

-- WorkflPortfolio
CREATE SEQUENCE IF NOT EXISTS workflportfolioid;
CREATE TABLE IF NOT EXISTS "workflportfolio" (
    "workflportfolioid" BIGINT NOT NULL DEFAULT nextval('workflportfolioid'),
    "apiupdate" INTEGER,
    "bulksignprocessid" BIGINT,
    "createdby" BIGINT,
    "creatorissigner" INTEGER,
    "currentstepid" BIGINT,
    "deleted" INTEGER,
    "directsignature" INTEGER,
    "documenttosign" BIGINT,
    "externsecret" TEXT,
    "flag" INTEGER,
    "formsflag" INTEGER,
    "lockedby" BIGINT,
    "managedby" BIGINT,
    "modifiedby" BIGINT,
    "name" TEXT,
    "note" TEXT,
    "observedby" BIGINT,
    "orgid" BIGINT,
    "ownerid" BIGINT,
    "portfoliotype" INTEGER,
    "sealingenabled" INTEGER,
    "serverid" BIGINT,
    "signingenabled" INTEGER,
    "startedby" BIGINT,
    "startedbyadminid" BIGINT,
    "status" INTEGER,
    "tan" TEXT,
    "title" TEXT,
    "transactionid" TEXT,
    "typeid" BIGINT,
    "workflowcollectionid" BIGINT,
    "workflowcontextid" BIGINT,
    "workflowtemplateid" BIGINT,
    "ordered" INTEGER,
    "archived" INTEGER,
    "changedbyuserid" BIGINT,
    "createddate" TIMESTAMP,
    "emailgroupid" BIGINT,
    "lastchange" TIMESTAMP,
    "lockstateid" INTEGER,
    "locked" INTEGER,
    "modifieddate" TIMESTAMP,
    "portfoliokey" TEXT,
    "position" INTEGER,
    "protocoldate" TIMESTAMP,
    "startstepid" BIGINT,
    "userid" BIGINT,
    "clientid" BIGINT,
    "startdate" TIMESTAMP,
    "revision" INTEGER,
    "singlestep" INTEGER,
    "presetid" BIGINT,
    "portfoliostatusmsg" TEXT,
    PRIMARY KEY ("workflportfolioid")
);

-- WorkflProtConf
CREATE SEQUENCE IF NOT EXISTS workflprotconfid;
CREATE TABLE IF NOT EXISTS "workflprotconf" (
    "workflprotconfid" BIGINT NOT NULL DEFAULT nextval('workflprotconfid'),
    "addressrequired" INTEGER,
    "mobilerequired" INTEGER,
    "namerequired" INTEGER,
    "addacademictitle" INTEGER,
    "addauthinfo" INTEGER,
    "addbrowseruseragent" INTEGER,
    "adddateofbirth" INTEGER,
    "adddownloadhistory" INTEGER,
    "addemailaddress" INTEGER,
    "addemailhistory" INTEGER,
    "addfullname" INTEGER,
    "addipaddress" INTEGER,
    "addlogininfo" INTEGER,
    "addltainfo" INTEGER,
    "addplaceofbirth" INTEGER,
    "addprtfmetadata" INTEGER,
    "addsigapprvinfo" INTEGER,
    "addtelephonenumber" INTEGER,
    "addwflactioninfo" INTEGER,
    "languageid" INTEGER,
    "maskemailaddress" INTEGER,
    "masktelephonenumber" INTEGER,
    "modifieddate" TIMESTAMP,
    "sessionuserid" BIGINT,
    "orgid" BIGINT,
    PRIMARY KEY ("workflprotconfid")
);

-- WorkflRevsnDoc
CREATE SEQUENCE IF NOT EXISTS workflrevsndocid;
CREATE TABLE IF NOT EXISTS "workflrevsndoc" (
    "workflrevsndocid" BIGINT NOT NULL DEFAULT nextval('workflrevsndocid'),
    "documentbytes" BYTEA,
    "documentid" BIGINT,
    "documentname" TEXT,
    "filename" TEXT,
    "formid" BIGINT,
    "forminstanceid" BIGINT,
    "invalidated" INTEGER,
    "orgid" BIGINT,
    "origdocumentpath" TEXT,
    "portfolioid" BIGINT,
    "revocationreason" TEXT,
    "revocationtype" BIGINT,
    "revokedat" TIMESTAMP,
    "revokedby" BIGINT,
    "signaturebytes" BYTEA,
    "signaturefilename" TEXT,
    "stepid" BIGINT,
    "active" INTEGER,
    "createddate" TIMESTAMP,
    "description" TEXT,
    "docstoredfilename" TEXT,
    "documentpath" TEXT,
    "documenttype" INTEGER,
    "finisheddate" TIMESTAMP,
    "flags" BIGINT,
    "modifiedby" BIGINT,
    "modifieddate" TIMESTAMP,
    "note" TEXT,
    "ownerid" BIGINT,
    "ownername" TEXT,
    "patterntype" INTEGER,
    "signdate" TIMESTAMP,
    "signenabled" INTEGER,
    "signatureid" BIGINT,
    "signaturepath" TEXT,
    "signaturesize" BIGINT,
    "signed" INTEGER,
    "status" INTEGER,
    "version" BIGINT,
    "documentsize" BIGINT,
    "documentindex" INTEGER,
    "mimetype" TEXT,
    "workfldocpatternid" BIGINT,
    "signaturefileid" BIGINT,
    "transactionid" TEXT,
    "revision" INTEGER,
    "type" INTEGER,
    "external" INTEGER,
    PRIMARY KEY ("workflrevsndocid")
);

-- WorkflSignerType
CREATE SEQUENCE IF NOT EXISTS workflsignertypeid;
CREATE TABLE IF NOT EXISTS "workflsignertype" (
    "workflsignertypeid" BIGINT NOT NULL DEFAULT nextval('workflsignertypeid'),
    "name" TEXT,
    "typecode" INTEGER,
    PRIMARY KEY ("workflsignertypeid")
);

-- WorkflStepSigner
CREATE SEQUENCE IF NOT EXISTS workflstepsignerid;
CREATE TABLE IF NOT EXISTS "workflstepsigner" (
    "workflstepsignerid" BIGINT NOT NULL DEFAULT nextval('workflstepsignerid'),
    "companyname" TEXT,
    "department" TEXT,
    "emailaddress" TEXT,
    "externalusername" TEXT,
    "firstname" TEXT,
    "isreplaced" INTEGER,
    "language" TEXT,
    "lastname" TEXT,
    "mobilephonenr" TEXT,
    "position" TEXT,
    "salutation" TEXT,
    "secsignid" TEXT,
    "signerdescription" TEXT,
    "signerlabel" TEXT,
    "signername" TEXT,
    "signertype" BIGINT,
    "signertypeid" BIGINT,
    "signerurl" TEXT,
    "title" TEXT,
    "usergroupid" BIGINT,
    "userid" BIGINT,
    "workflowstepid" BIGINT,
    "delegate" INTEGER,
    "secondarysigner" INTEGER,
    "substitute" INTEGER,
    "contactdirgroupid" BIGINT,
    "contactemailaddress" TEXT,
    "external" INTEGER,
    "informsigneratend" INTEGER,
    "informsignertosign" INTEGER,
    "patternid" BIGINT,
    "procurationid" BIGINT,
    "remoteusergroupname" TEXT,
    "softkey" INTEGER,
    "useridid" BIGINT,
    "mailsender" TEXT,
    "mailsubject" TEXT,
    "mailtext" TEXT,
    "placeholder" INTEGER,
    "genericusergroupid" BIGINT,
    "street" TEXT,
    PRIMARY KEY ("workflstepsignerid")
);

-- WrflPfStepChange
CREATE SEQUENCE IF NOT EXISTS wrflpfstepchangeid;
CREATE TABLE IF NOT EXISTS "wrflpfstepchange" (
    "wrflpfstepchangeid" BIGINT NOT NULL DEFAULT nextval('wrflpfstepchangeid'),
    "workflpfstepid" BIGINT,
    "changedby" BIGINT,
    "changedate" TIMESTAMP,
    "note" TEXT,
    PRIMARY KEY ("wrflpfstepchangeid")
);

-- WrkflPfSgnrRmdr
CREATE SEQUENCE IF NOT EXISTS wrkflpfsgnrrmdrid;
CREATE TABLE IF NOT EXISTS "wrkflpfsgnrrmdr" (
    "wrkflpfsgnrrmdrid" BIGINT NOT NULL DEFAULT nextval('wrkflpfsgnrrmdrid'),
    "count" INTEGER,
    "date" TIMESTAMP,
    "duedate" TIMESTAMP,
    "intervaldays" INTEGER,
    "stepid" BIGINT,
    "portfolioid" BIGINT,
    PRIMARY KEY ("wrkflpfsgnrrmdrid")
);

-- WrkflSgnrPattern
CREATE SEQUENCE IF NOT EXISTS wrkflsgnrpatternid;
CREATE TABLE IF NOT EXISTS "wrkflsgnrpattern" (
    "wrkflsgnrpatternid" BIGINT NOT NULL DEFAULT nextval('wrkflsgnrpatternid'),
    "name" TEXT,
    "note" TEXT,
    "referenceid" BIGINT,
    "signertype" TEXT,
    "typecode" INTEGER,
    "workflowactionid" BIGINT,
    "workflowcontextid" BIGINT,
    "placeholderextern" INTEGER,
    "accessequalssigapp" INTEGER,
    "active" INTEGER,
    "contextindex" BIGINT,
    "mustsetnote" INTEGER,
    "orgid" BIGINT,
    "signerselectaccess" INTEGER,
    "signerselectaction" INTEGER,
    PRIMARY KEY ("wrkflsgnrpatternid")
);

-- CertOcspTimestamp: time-stamp tokens over the certificate or OCSP response of a CertOcspResp entry
CREATE TABLE IF NOT EXISTS "certocsptimestamp" (
    "issuerid" BIGINT NOT NULL,
    "serialnumber" TEXT NOT NULL,
    "forcertificate" INTEGER NOT NULL,
    "gentime" TIMESTAMP,
    "tsserial" TEXT,
    "policyoid" TEXT,
    "hashalgoid" TEXT,
    "timestamptoken" BYTEA,
    PRIMARY KEY ("issuerid", "serialnumber", "forcertificate")
);

-- OrgConfig: the enabled flag and the impersonation URL of an org configuration, where the table lacks them
ALTER TABLE "orgconfig" ADD COLUMN IF NOT EXISTS "enabled" INTEGER;
ALTER TABLE "orgconfig" ADD COLUMN IF NOT EXISTS "impersonationurl" TEXT;

-- One lock per schedule: a second server's insert fails with a duplicate key (ScheduleLockDao)
CREATE UNIQUE INDEX IF NOT EXISTS "schedulelock_scheduleid" ON "schedulelock" ("scheduleid");

-- AuditLog: audit trail of administrative events (e.g. 2640: ACME-issued TLS certificate renewed)
CREATE SEQUENCE IF NOT EXISTS auditlogid;
CREATE TABLE IF NOT EXISTS "auditlog" (
    "auditlogid" BIGINT NOT NULL DEFAULT nextval('auditlogid'),
    "eventid" INTEGER NOT NULL,
    "message" TEXT,
    "details" TEXT,
    "refname" TEXT,
    "refid" BIGINT,
    "created" TIMESTAMP,
    PRIMARY KEY ("auditlogid")
);

-- WorkflPortfolio: the status message of a portfolio, where the table lacks it
ALTER TABLE "workflportfolio" ADD COLUMN IF NOT EXISTS "portfoliostatusmsg" TEXT;

-- WorkflPfStepAuth: authentication state of a portfolio step for its signer (WorkflStepHandlerImpl)
CREATE TABLE IF NOT EXISTS "workflpfstepauth" (
    "workflportfolioid" BIGINT NOT NULL,
    "workflpfstepid" BIGINT NOT NULL,
    "accessotp" TEXT,
    "accessotpverified" INTEGER,
    "approvalotp" TEXT,
    "approvalotpverified" INTEGER,
    "accessauthstarted" INTEGER,
    "accessauthdone" INTEGER,
    "approvalauthstarted" INTEGER,
    "approvalauthdone" INTEGER,
    "rejected" INTEGER,
    "steptext" TEXT,
    "stepcomment" TEXT,
    "steptitle" TEXT,
    "steplabel" TEXT,
    PRIMARY KEY ("workflportfolioid", "workflpfstepid")
);

-- WorkflPfStepData: eID attributes stored for a portfolio step (WorkflStepHandlerImpl)
CREATE TABLE IF NOT EXISTS "workflpfstepdata" (
    "workflportfolioid" BIGINT NOT NULL,
    "providerid" BIGINT NOT NULL,
    "bytype" INTEGER NOT NULL,
    "name" TEXT NOT NULL,
    "value" TEXT,
    PRIMARY KEY ("workflportfolioid", "providerid", "bytype", "name")
);

-- TrustedCA (subject, validity, status), TrustedCACerts (serial number, holder, issuer, validity,
-- revocation) and OrgCACheckConf (CA check type) columns, where the tables lack them
ALTER TABLE "trustedca" ADD COLUMN IF NOT EXISTS "subject" TEXT;
ALTER TABLE "trustedca" ADD COLUMN IF NOT EXISTS "starttime" BIGINT;
ALTER TABLE "trustedca" ADD COLUMN IF NOT EXISTS "endtime" BIGINT;
ALTER TABLE "trustedca" ADD COLUMN IF NOT EXISTS "status" INTEGER;
ALTER TABLE "trustedcacerts" ADD COLUMN IF NOT EXISTS "serialnumber" TEXT;
ALTER TABLE "trustedcacerts" ADD COLUMN IF NOT EXISTS "holder" TEXT;
ALTER TABLE "trustedcacerts" ADD COLUMN IF NOT EXISTS "issuer" TEXT;
ALTER TABLE "trustedcacerts" ADD COLUMN IF NOT EXISTS "validfrom" TIMESTAMP;
ALTER TABLE "trustedcacerts" ADD COLUMN IF NOT EXISTS "validuntil" TIMESTAMP;
ALTER TABLE "trustedcacerts" ADD COLUMN IF NOT EXISTS "revocationdate" TIMESTAMP;
ALTER TABLE "trustedcacerts" ADD COLUMN IF NOT EXISTS "revocreasontypeid" BIGINT;
ALTER TABLE "orgcacheckconf" ADD COLUMN IF NOT EXISTS "cachecktype" BIGINT;

-- RemoteSigHstry: the browser of a remote signature, where the table lacks it
ALTER TABLE "remotesighstry" ADD COLUMN IF NOT EXISTS "browser" TEXT;
