package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Holds parameters of REST path.
 *
 * The path components are: /rest/api-version/resource/provider[/parameter1] ...
 *
 * Where api-version is something like "v1", resource like "ogranization" etc.
 *
 * <br>
 * The parameters are simple positional parameters.
 *
 */
public class RestPathParams extends RequestPath
{
	/**
	 * All segments after /rest/api-version/resource/ of URL path.
	 *
	 * The value is only initialized with {@link #parseSegments()}.
	 */
	private List<String> segments;
	private Set<String> segmentSet;
	private String resource;

	Map<String, Object> parameters;

	public RestPathParams(RequestPath req)
	{
		super(req.getPath(), req.getQuery());

		this.parameters = HttpUrl.parseQuery(req.getQuery());
	}

	@Override
	protected void parseSegments()
	{
		super.parseSegments();
		if (segments != null)
			return;

		segments = Collections.emptyList();
		segmentSet = Collections.emptySet();
		if (!isRestPath())
			return;

		String path = BaseUrlResolver.getRelativePath(getPath());

		String[] parts = StringUtil.splitString(path, '/');

		if (parts == null || parts.length <= 1) // no? no params ;-)
			return;

		int off = 1;
		if (parts[0].equals("ui"))
			off = 2;
		// a resource of several segments in the URL table (e.g. Bulk/Signature) holds no parameter
		String[] resourceParts = StringUtil.splitString(BaseUrlResolver.getRelativePath(BaseUrlResolver.findResourcePath(getPath())), '/');
		if (resourceParts != null && resourceParts.length > off && resourceParts.length <= parts.length)
			off = resourceParts.length;

		this.resource = parts[off - 1];

		this.segments = CollectionUtils.asList(Arrays.copyOfRange(parts, off, parts.length));
		this.segmentSet = new HashSet<>(this.segments);
	}

	/**
	 * Gets all path segments after resource path /rest/api-version/xxx/.
	 *
	 * @return An unmodifiable immutable list.
	 */
	public List<String> getSegments()
	{
		return Collections.unmodifiableList(segments);
	}

	/**
	 * Checks if there are any URL segments.
	 *
	 * @return true if there is at least one URL segment.
	 */
	public boolean hasSegments()
	{
		return !this.segments.isEmpty();
	}

	/**
	 * Gets number of segments.
	 *
	 * @return Number of URL segments.
	 */
	public int getSegmentCount()
	{
		return this.segments.size();
	}

	/**
	 * Gets value of segment at given index after 'resource' REST namespace part of URL.
	 *
	 * @param index
	 *            Zero-based index.
	 *
	 * @return Value of segment at given index. If given index is negative or does not exist, null is returned.
	 */
	public String getSegment(int index)
	{
		if (index < 0 || index >= this.segments.size())
			return null;

		return this.segments.get(index);
	}

	/**
	 * Gets long value of segment at given index after 'resource' REST namespace part of URL.
	 *
	 * @param index
	 *            Zero-based index.
	 *
	 * @return Long value of segment at given index. If given index is negative or does not exist, null is returned.
	 */
	public Long getSegmentAsLong(int index)
	{
		String s = getSegment(index);

		if (s == null)
			return null;

		try
		{
			if (!StringUtil.isInteger(s))
			{
				Logger.logSevere("REST path parameter '"+s+"' at index "+index+" is not numeric. Return null as Long value.");
				return null;
			}

			return Long.valueOf(s);
		}
		catch (Exception e)
		{
			Logger.logStackTrace(e);
			return null;
		}
	}

    /**
     * Gets integer value of segment at given index after 'resource' REST namespace part of URL.
     *
     * @param index
     *            Zero-based index.
     *
     * @return Integer value of segment at given index. If given index is negative or does not exist, null is returned.
     */
    public Integer getSegmentAsInteger(int index)
    {
        String s = getSegment(index);

        if (s == null)
            return null;

        try
        {
            if (!StringUtil.isInteger(s))
            {
                Logger.logSevere("REST path parameter '"+s+"' at index "+index+" is not numeric. Return null as Integer value.");
                return null;
            }

            return Integer.valueOf(s);
        }
        catch (Exception e)
        {
            Logger.logStackTrace(e);
            return null;
        }
    }

    /**
     * Gets value of URL query parameter with given name.
     *
     * @param name parameter name
     *
     * @return Object that holds parameter value of null if not present.
     */
    public Optional<Object> getParameter(String name)
    {
        return Optional.ofNullable(parameters.get(name));
    }

	/**
	 * @return the parameters
	 */
	public Map<String, Object> getParameters()
	{
		return parameters;
	}

	//*******************************************************************************
	//***************************** NEW SIMPLIFIED REST API *************************
    //*******************************************************************************

    /**
     * Checks if at least one of the given REST path segments takes part in the URL.
     *
     * @param segments REST path segments.
     *
     * @return true if at least one of the given path segments is present in URL path. False if none of the given
     *         segments is present.
     */
    public boolean hasAnySegment(String... segments)
    {
        for (String s : segments)
        {
            if (this.segmentSet.contains(s))
                return true;
        }

        return false;
    }

    /**
     * Checks if at least one of the given REST path segments takes part in the URL.
     *
     * @param segments REST path segments.
     *
     * @return First segment of all given segments is part of the URL path. If none of the given segments is part of URL
     *         path, null is returned.
     */
    public String findSegment(String... segments)
    {
        for (String s : segments)
        {
            if (this.segmentSet.contains(s))
                return s;
        }

        return null;
    }

    /**
     * Checks if segment at given index is equal to given expectation.
     *
     * @param index
     *            Zero-based index.
     * @param expectation
     *            Expected value of path component.
     *
     * @return true iff path component is equals expectation string.
     */
    public boolean isSegmentEqual(int index, String expectation)
    {
        String s = this.getSegment(index);
        return Objects.requireNonNull(expectation, "Cannot check if path components is equal. Given value is null.").equals(s);
    }

    /**
     * Gets value of given URL path parameter.
     *
     * It is allowed to give a path name which is not present in URL instead of giving an index. But users should be
     * aware that a different path can raise a finding later. So better check at least if given URL is a REST URL.
     *
     * @param restPath
     *            Path after <i>/rest/apiVersion</i>.
     *
     * @return Value of the path parameter or null.
     */
    public String getPathParameter(String restPath)
    {
        return getSegment(restPath);
    }

    /**
     * Gets any URL path parameter as a long value.
     *
     * It is allowed to give a path name which is not present in URL instead of giving an index. But users should be
     * aware that a different path can raise a finding later. So better check at least if given URL is a REST URL.
     *
     * @param restPath
     *            Path after <i>/rest/apiVersion</i>.
     *
     * @return Long value of finding with or null.
     */
    public Long getPathParameterAsLong(String restPath)
    {
        String s = getPathParameter(restPath);

        if (s == null)
            return null;

        try
        {
            if (!StringUtil.isInteger(s))
            {
                Logger.logSevere("REST path parameter value '"+s+"' for path '"+restPath+"' is not numeric. Return null as Long value.");
                return null;
            }

            return Long.valueOf(s);
        }
        catch (Exception e)
        {
            Logger.logStackTrace(e);
            return null;
        }
    }

    /**
     * Gets any URL path parameter as an integer value.
     *
     * It is allowed to give a path name which is not present in URL instead of giving an index. But users should be
     * aware that a different path can raise a finding later. So better check at least if given URL is a REST URL.
     *
     * @param restPath
     *            Path after <i>/rest/apiVersion</i>.
     *
     * @return Integer value of finding with or null.
     */
    public Integer getPathParameterAsInteger(String restPath)
    {
        String s = getPathParameter(restPath);

        if (s == null)
            return null;

        try
        {
            if (!StringUtil.isInteger(s))
            {
                Logger.logSevere("REST path parameter value '"+s+"' for path '"+restPath+"' is not numeric. Return null as Integer value.");
                return null;
            }

            return Integer.valueOf(s);
        }
        catch (Exception e)
        {
            Logger.logStackTrace(e);
            return null;
        }
    }
}
